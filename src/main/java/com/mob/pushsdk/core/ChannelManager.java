package com.mob.pushsdk.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mob.MobSDK;
import com.mob.pushsdk.notify.NotificationCenter;

/**
 * Owns the SDK's one notification channel.
 */
public class ChannelManager {

	private static final String CHANNEL_ID = "mobpush_notify";
	private static final ChannelManager instance = new ChannelManager();

	public static ChannelManager getInstance() {
		return instance;
	}

	/**
	 * Creates the channel on SDK 26 and later when it is missing, with the importance set through
	 * NotificationCenter.setRingerConfig.
	 */
	public String getChannelId() {
		// Below SDK 26 there are no channels, but the id is still returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = MobSDK.getContext();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is only created when missing. Importance or sound set later through
			// setRingerConfig never reaches an existing channel.
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				// The channel is shown under the app's label.
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
						NotificationCenter.getInstance().getImportance());
				// From SDK 26 the channel's sound is played, not the notification's.
				if (NotificationCenter.getInstance().getSound() == 0) {
					channel.setSound(null, null);
				}
				nm.createNotificationChannel(channel);
			}
		}
		return CHANNEL_ID;
	}
}
