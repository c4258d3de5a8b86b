package com.mob.pushsdk.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.mob.MobSDK;

/**
 * Makes the broadcast intents of the SDK's own actions, addressed to this app.
 */
public class ActionIntentFactory {

	public static Intent create(String action) {
		// A null or empty action gives null, not an intent.
		if (TextUtils.isEmpty(action)) {
			return null;
		}
		Intent intent = new Intent(action);
		// Limits delivery to this app's own receivers.
		intent.setPackage(MobSDK.getContext().getPackageName());
		return intent;
	}
}
