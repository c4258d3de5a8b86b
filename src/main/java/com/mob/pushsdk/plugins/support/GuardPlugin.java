package com.mob.pushsdk.plugins.support;

/**
 * Whether the guard library is present.
 */
public class GuardPlugin {

	public static boolean isEnabled() {
		try {
			Class.forName("com.mob.guard.MobGuard");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
