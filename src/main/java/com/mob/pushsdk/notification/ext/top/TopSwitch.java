package com.mob.pushsdk.notification.ext.top;

import com.mob.pushsdk.config.PushConfig;

/**
 * Whether pinned notifications are switched on for this app.
 */
public class TopSwitch {

	public static boolean isEnabled() {
		return PushConfig.isTopEnabled();
	}
}
