package com.mob.pushsdk;

/**
 * Changes notifications already shown: drop type 2 updates one, drop type 3 cancels one.
 */
public interface INotificationEmitter {

	/**
	 * NotificationCenter re-posts the message under its tag and id 0, replacing the one shown.
	 */
	void updateNotification(MobPushNotifyMessage message);

	void cancelById(String tag, int id);
}
