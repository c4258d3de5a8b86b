/*
 * Creates broadcast PendingIntents, adding FLAG_IMMUTABLE to the caller's flags on API 23 and
 * later and passing them unchanged on older versions.
 */
package com.mob.pushsdk.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Broadcast PendingIntents, immutable where the platform asks for it.
 */
public class PendingIntentHelper {

	public static PendingIntent create(Context context, int requestCode, Intent intent, int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}
}
