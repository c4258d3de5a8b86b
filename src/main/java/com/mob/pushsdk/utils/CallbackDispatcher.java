/*
 * Answers device questions: whether the app's notifications are enabled, checked on the
 * SafeTaskRunner background executor and handed to a callback, and the device manufacturer, read
 * straight from Build.
 */
package com.mob.pushsdk.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.core.common.SafeTaskRunner;

/**
 * Answers device questions on the background executor.
 */
public class CallbackDispatcher {

	private static final CallbackDispatcher instance = new CallbackDispatcher();

	public static CallbackDispatcher getInstance() {
		return instance;
	}

	/**
	 * Calls back with whether the app's notifications are enabled.
	 */
	public void dispatch(final MobPushCallback<Boolean> callback) {
		SafeTaskRunner.submit(new SafeTaskRunner.SafeRunnable() {
			@Override
			public void safeRun() {
				NotificationManager nm = (NotificationManager) MobSDK.getContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The callback runs on the executor's thread, not the caller's, so a caller that
				// touches UI has to switch threads itself.
				callback.onCallback(nm.areNotificationsEnabled());
			}
		});
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}
}
