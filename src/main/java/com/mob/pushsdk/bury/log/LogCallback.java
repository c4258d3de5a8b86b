package com.mob.pushsdk.bury.log;

import java.util.List;
import java.util.Map;

/**
 * Called before a batch is uploaded, to add fields; returning true means the logs were handled and
 * are not attached as "msg".
 */
public interface LogCallback {
	/**
	 * Fields put into extraFields go out with the batch. logs is the batch about to be sent.
	 */
	boolean onUpload(Map<String, Object> extraFields, List<String> logs);
}
