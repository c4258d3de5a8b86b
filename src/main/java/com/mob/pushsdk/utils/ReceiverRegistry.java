package com.mob.pushsdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.mob.MobSDK;

/**
 * Registers the SDK's receivers on the app context, not exported on SDK 33 and later.
 */
public class ReceiverRegistry {

	public static void register(BroadcastReceiver receiver, IntentFilter filter) {
		Context context = MobSDK.getContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Not exported, so broadcasts from other apps don't reach the receiver; below API 33
			// the flag doesn't exist.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
