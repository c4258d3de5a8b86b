/*
 * Posts notifications directly through the system NotificationManager. notify first sets the group
 * key "mob_b" when grouping is allowed. It then builds the notification and passes the builder to
 * NotificationCenter, which may hand back a replacement Notification through a callback. Inside
 * that callback the result is posted under the given tag and id. A posting failure is logged and
 * reported to MessageReporter with code 11, together with the message stored under "msg" in the
 * extras.
 */
package com.mob.pushsdk.notify.basic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.config.PushConfig;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.report.MessageReporter;
import com.mob.pushsdk.notify.NotificationCenter;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.pushsdk.notify.api.NotificationNotifier;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class BasicNotificationSender
		implements NotificationNotifier {

	/**
	 * Obtained once in the constructor from the given context; subclasses can use it directly.
	 */
	protected NotificationManager notificationManager;

	public BasicNotificationSender(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void notify(final String tag, final int id, final Notification.Builder builder,
	                         final Bundle extra) {
		// A null builder is ignored without any log entry or report.
		if (NullChecks.isNotNull(builder)) {

			// The group must be set before build(), because the built Notification captures the
			// builder's state at that moment.
			applyGroup(builder, "mob_b");

			// A one-element array, because the anonymous callback cannot reassign a captured local
			// but can replace an array slot.
			final Notification[] n = {builder.build()};

			NotificationCenter.getInstance().buildNotification(builder, new MobPushCallback<Notification>() {
				@Override
				public void onCallback(Notification v) {
					// A null result from NotificationCenter falls back to a fresh build from the
					// same builder rather than the earlier snapshot.
					if (NullChecks.isNull(v)) {
						n[0] = builder.build();
					} else {
						n[0] = v;
					}
					try {
						notificationManager.notify(tag, id, n[0]);
					} catch (Throwable throwable) {
						ErrorLogger.getInstance().log(throwable);
						// Reporting has its own try, so a missing extras bundle or a failing
						// report is only logged.
						try {
							MobPushNotifyMessage msg = ResHelper
									.forceCast(extra.getSerializable("msg"), null);
							HashMap<String, Object> ext = new HashMap<String, Object>();
							ext.put("msg", "Normal Notify:" + throwable);
							MessageReporter.getInstance()
									.report(msg, ext, 11);
						} catch (Throwable throwable1) {
							ErrorLogger.getInstance().log(throwable1);
						}
					}
				}
			});
		}
	}

	/**
	 * Sets the group only when PushConfig enables grouping, the builder is non-null, the key is
	 * non-empty and the device runs API 20 (KITKAT_WATCH) or later, the level where
	 * Notification.Builder.setGroup became available.
	 */
	protected void applyGroup(Notification.Builder builder,
	                                                                             String groupKey) {
		if (!PushConfig.isGroupEnabled()) {
			return;
		}
		if (NullChecks.isNull(builder)) {
			return;
		}

		if (TextUtils.isEmpty(groupKey)) {

			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			builder.setGroup(groupKey);
		}
	}
}
