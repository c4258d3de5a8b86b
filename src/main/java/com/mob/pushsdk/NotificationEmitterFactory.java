/*
 * Returns NotificationCenter's singleton, which acts as its own emitter.
 */
package com.mob.pushsdk;

import com.mob.pushsdk.notify.NotificationCenter;

public class NotificationEmitterFactory {

	public static INotificationEmitter getNotificationEmitter() {
		return NotificationCenter.getInstance().getEmitter();
	}
}
