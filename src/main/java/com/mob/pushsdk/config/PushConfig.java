package com.mob.pushsdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mob.MobSDK;

/**
 * The SDK's settings, read from the SharedPreferences file "push_config" that the app writes. Each
 * getter reads the key of its own name.
 */
public class PushConfig {

	/**
	 * Each getter opens the file anew through MobSDK.getContext. The example runs MobSDK.init
	 * before anything reads settings.
	 */
	public static SharedPreferences prefs() {
		return MobSDK.getContext().getSharedPreferences("push_config", Context.MODE_PRIVATE);
	}

	public static String getChannelUser() {
		return prefs().getString("channelUser", null);
	}

	public static String getRid() {
		return prefs().getString("rid", null);
	}

	public static String getAlias() {
		return prefs().getString("alias", null);
	}

	public static String getTag() {
		return prefs().getString("tag", null);
	}

	public static String getDeviceToken() {
		return prefs().getString("deviceToken", null);
	}

	public static boolean isPushDisabled() {
		return prefs().getBoolean("pushDisabled", false);
	}

	/**
	 * The trigger numbers of the pinned notification's refresh, stored as "2,5"; null when unset.
	 */
	public static int[] getRefreshTriggers() {
		String value = prefs().getString("refreshTriggers", null);
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		// "2, 5" gives {2, 5} because parts are trimmed. A trailing comma is dropped by split.
		// ",5" or "2,x" throws NumberFormatException.
		String[] parts = value.split(",");
		int[] ids = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ids[i] = Integer.parseInt(parts[i].trim());
		}
		return ids;
	}

	public static int getSmallIconResId() {
		// 0 when unset. NotificationCenter uses the app's icon for anything below 1.
		return prefs().getInt("smallIconResId", 0);
	}

	public static int getReplaceMode() {
		return prefs().getInt("replaceMode", 0);
	}

	public static boolean isGroupEnabled() {
		return prefs().getBoolean("groupEnabled", false);
	}

	public static int getTbStatus() {
		return prefs().getInt("tbStatus", 0);
	}

	public static float getTextScale(int type) {
		// The key is "textScale" plus the type, e.g. "textScale1". Returns 0 when unset.
		return prefs().getFloat("textScale" + type, 0f);
	}

	/**
	 * The base address that ApiClient posts to; unset means nothing is uploaded.
	 */
	public static String getServerUrl() {
		// buildUrl appends a tag to this with no separator added.
		return prefs().getString("server", null);
	}

	public static boolean isTopEnabled() {
		return prefs().getBoolean("top", false);
	}
}
