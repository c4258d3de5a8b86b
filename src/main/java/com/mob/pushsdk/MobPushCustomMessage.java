/*
 * Holds a pass-through payload's content, extras, id and time, set in the constructor, with
 * service extras and an offline flag added by setters. It travels inside a Message's data under
 * "msg", so every extras value must be serializable too.
 */
package com.mob.pushsdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A custom (pass-through) message: handed to the app, never shown as a notification.
 */
public class MobPushCustomMessage implements Serializable {

	private String content;
	private HashMap<String, Object> extrasMap;
	private String messageId;
	private long timestamp;
	private HashMap<String, Object> serviceTempExtras;
	private int offlineFlag;

	public MobPushCustomMessage(String content, HashMap<String, Object> extrasMap, String messageId, long timestamp) {
		this.content = content;
		this.extrasMap = extrasMap;
		this.messageId = messageId;
		this.timestamp = timestamp;
	}

	public String getContent() {
		return content;
	}

	public HashMap<String, Object> getExtrasMap() {
		return extrasMap;
	}

	public void setServiceTempExtras(HashMap<String, Object> serviceTempExtras) {
		this.serviceTempExtras = serviceTempExtras;
	}

	public void setOfflineFlag(int offlineFlag) {
		this.offlineFlag = offlineFlag;
	}
}
