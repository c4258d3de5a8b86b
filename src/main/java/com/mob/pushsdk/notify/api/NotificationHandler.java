/*
 * Contract for adjusting built notifications through a callback, toggling enablement, and
 * dismissing or clearing notifications.
 */
package com.mob.pushsdk.notify.api;

import android.app.Notification;

import com.mob.pushsdk.MobPushCallback;

public interface NotificationHandler {

	void buildNotification(Notification.Builder builder, MobPushCallback<Notification> callback);

	void setEnabled(boolean enabled);

	void dismiss(int id);

	void clear();

}
