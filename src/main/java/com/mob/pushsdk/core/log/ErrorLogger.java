/*
 * A singleton wrapper over android.util.Log that maps each method to a log level. Throwables go to
 * warn, debug or error, and plain or formatted strings go to info, debug or error.
 */
package com.mob.pushsdk.core.log;

import android.util.Log;

/**
 * The SDK's one error and trace log, written to android.util.Log under the tag "MobPush".
 */
public class ErrorLogger {

	private static final String TAG = "MobPush";
	private static final ErrorLogger instance = new ErrorLogger();

	public static ErrorLogger getInstance() {
		return instance;
	}

	public void log(Throwable t) {
		Log.w(TAG, t);
	}

	public void log(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * String.format throws IllegalFormatException when the args do not match the format;
	 * error(String, Object...) behaves the same way.
	 */
	public void log(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void debug(Throwable t) {
		Log.d(TAG, "", t);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void warn(Throwable t) {
		Log.w(TAG, t);
	}

	public void error(Throwable t) {
		Log.e(TAG, "", t);
	}

	public void error(String msg) {
		Log.e(TAG, msg);
	}

	public void error(String format, Object... args) {
		Log.e(TAG, String.format(format, args));
	}

	public void logCode(int code) {
		Log.e(TAG, "code:" + code);
	}
}
