/*
 * Sends message-outcome reports to the server's "/report" path on the SafeTaskRunner background
 * executor. Each public method packs its extra fields and hands them to post, which adds appkey,
 * duid, id and type and makes one synchronous request off the caller's thread. A failing request
 * is logged rather than thrown.
 */
package com.mob.pushsdk.report;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.core.common.ApiClient;
import com.mob.pushsdk.core.common.SafeTaskRunner;
import com.mob.pushsdk.core.log.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports what became of a message (type 1 arrived, 2 interactive arrived, 11 failed to show) to
 * the server's "/report".
 */
public class MessageReporter {

	private static final MessageReporter instance = new MessageReporter();

	public static MessageReporter getInstance() {
		return instance;
	}

	/**
	 * A null msg still posts a report, with a null id.
	 */
	public void report(MobPushNotifyMessage msg, Map<String, ?> fields, int type) {
		post(msg == null ? null : msg.getMessageId(), type, fields);
	}

	public void reportArrived(String id, HashMap<String, Object> tempExtras, int offlineFlag, boolean notify) {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("tempExtras", tempExtras);
		fields.put("offlineFlag", offlineFlag);
		fields.put("notify", notify);
		post(id, 1, fields);
	}

	public void reportInteractiveArrived(MobPushNotifyMessage msg) {
		post(msg.getMessageId(), 2, null);
	}

	/**
	 * The caller's fields are copied in first, so the four fixed keys put afterwards replace any
	 * entry of the same name. For example, fields holding "type"=9 with type 11 send type 11.
	 */
	private void post(final String id, final int type, final Map<String, ?> fields) {
		SafeTaskRunner.submit(new SafeTaskRunner.SafeRunnable() {
			@Override
			public void safeRun() {
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (fields != null) {
					params.putAll(fields);
				}
				params.put("appkey", MobSDK.getAppkey());
				params.put("duid", ApiClient.getDuid());
				params.put("id", id);
				params.put("type", type);
				try {
					ApiClient.getInstance().requestSynchronized(params, ApiClient.buildUrl("/report"), false);
				} catch (Throwable t) {
					ErrorLogger.getInstance().log(t);
				}
			}
		});
	}
}
