package com.mob.pushsdk;

import java.util.HashMap;

/**
 * A notification that the app builds itself and shows through NotificationCenter.showCustom.
 */
public class MobPushCustomNotification extends MobPushNotifyMessage {

	/**
	 * showCustom sends this down the same path as a pushed notification.
	 */
	public MobPushCustomNotification(String content, HashMap<String, Object> extras, String messageId, long timestamp) {
		super(content, extras, messageId, timestamp);
	}
}
