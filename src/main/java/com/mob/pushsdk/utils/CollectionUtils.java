package com.mob.pushsdk.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness tests that treat null as empty.
 */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}
}
