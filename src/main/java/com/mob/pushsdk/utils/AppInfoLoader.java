/*
 * Looks up a package's ApplicationInfo through the app context's PackageManager and passes it to
 * the callback on the caller's thread, handing over null when the lookup throws.
 */
package com.mob.pushsdk.utils;

import android.content.pm.ApplicationInfo;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushCallback;

/**
 * Loads an installed package's ApplicationInfo.
 */
public class AppInfoLoader {

	private static final AppInfoLoader instance = new AppInfoLoader();

	public static AppInfoLoader getInstance() {
		return instance;
	}

	public void loadApplicationInfo(String pkg, int flags, MobPushCallback<ApplicationInfo> callback) {
		ApplicationInfo info = null;
		try {
			info = MobSDK.getContext().getPackageManager().getApplicationInfo(pkg, flags);
		} catch (Throwable t) {
			// an unknown package answers null
		}
		callback.onCallback(info);
	}
}
