/*
 * Holds the SDK's version as one integer constant.
 */
package com.mob.pushsdk;

public class MobPush {
	public static final int SDK_VERSION_CODE = 40000;
}
