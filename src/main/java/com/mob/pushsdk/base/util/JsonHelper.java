package com.mob.pushsdk.base.util;

import com.mob.tools.utils.Hashon;

/**
 * The SDK's shared JSON reader.
 */
public class JsonHelper {
	/**
	 * Shared by all callers. ApiClient creates its own Hashon for each request instead.
	 */
	public static final Hashon hashon = new Hashon();
}
