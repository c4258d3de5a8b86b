package com.mob.pushsdk.core.log;

import android.util.Log;

/**
 * Debug trace of the SDK, written to android.util.Log.
 */
public class DebugLogger {

	private static final DebugLogger instance = new DebugLogger();

	public static DebugLogger getInstance() {
		return instance;
	}

	/**
	 * Debug level under the tag "MobPush", the same tag ErrorLogger uses.
	 */
	public void log(String msg) {
		Log.d("MobPush", msg);
	}
}
