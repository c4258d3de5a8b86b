package com.mob.pushsdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

	public static String now() {
		// A new formatter per call, as SimpleDateFormat isn't thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * The current time as month, separator, day, hour and minute, e.g. "03/14 09:26".
	 */
	public static String format(String separator) {
		// The separator is quoted as literal text, so it must not contain a single quote.
		return new SimpleDateFormat("MM'" + separator + "'dd HH:mm", Locale.US).format(new Date());
	}
}
