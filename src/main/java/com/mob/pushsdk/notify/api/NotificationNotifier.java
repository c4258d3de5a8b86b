/*
 * Single-method contract for posting a builder under a tag and id, with extras.
 */
package com.mob.pushsdk.notify.api;

import android.app.Notification;
import android.os.Bundle;

public interface NotificationNotifier {
	void notify(final String tag, final int id, final Notification.Builder builder, final Bundle bundle);
}
