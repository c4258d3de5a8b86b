package com.mob.pushsdk.utils;

/**
 * Null tests used across the SDK.
 */
public class NullChecks {

	public static boolean isNull(Object o) {
		return o == null;
	}

	public static boolean isNotNull(Object o) {
		return o != null;
	}
}
