/*
 * Reports whether the context's current configuration is in night mode, by masking uiMode down to
 * its night bits.
 */
package com.mob.pushsdk.utils;

import android.content.Context;
import android.content.res.Configuration;

public class UiModeUtils {

	public static boolean isNightMode(Context context) {
		int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return mode == Configuration.UI_MODE_NIGHT_YES;
	}
}
