/*
 * Keeps one instance, created on the first getInstance call. It holds the NotificationManager, a
 * sender chain and volatile ringer settings that later builds read. Each message goes through
 * showMessage, which stops when NotificationConfig is disabled, builds with buildMessage and
 * attaches the message under "msg" in a Bundle. Cancellation works on NotificationManager's active
 * list by id, by tag or by both. A button broadcast is handled by an inner receiver that the
 * constructor registers.
 */
package com.mob.pushsdk.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.pushsdk.INotificationEmitter;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomNotification;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.config.PushConfig;
import com.mob.pushsdk.core.ChannelManager;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.notification.NotifierFactory;
import com.mob.pushsdk.notify.api.NotificationApi;
import com.mob.pushsdk.notify.api.NotificationConfig;
import com.mob.pushsdk.notify.api.NotificationNotifier;
import com.mob.pushsdk.notify.basic.BasicNotificationSender;
import com.mob.pushsdk.notify.custom.CustomNotificationSender;
import com.mob.pushsdk.utils.ActionIntentFactory;
import com.mob.pushsdk.utils.PendingIntentHelper;
import com.mob.pushsdk.utils.ReceiverRegistry;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/**
 * The SDK's notification API: turns push messages into notifications, sends pinned ones through
 * NotifierFactory and all others through the custom and basic senders, and cancels them.
 */
public class NotificationCenter implements NotificationApi, INotificationEmitter {

	/**
	 * Created lazily under the class lock, using MobSDK.getContext at that moment.
	 */
	private static NotificationCenter instance;

	private final Context context;
	private final NotificationManager notificationManager;
	private final NotificationNotifier sender;
	/**
	 * Ringer switches written by setRingerConfig and read on each buildMessage; any nonzero value
	 * means on. They are volatile so the next build sees a change made on another thread.
	 */
	private volatile int sound = 1;
	private volatile int vibrate = 1;
	private volatile int light = 1;
	private volatile int importance = NotificationManager.IMPORTANCE_DEFAULT;

	private NotificationCenter(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The custom sender is built around the basic one, and every non-spec notification is
		// handed to this chain.
		sender = new CustomNotificationSender(new BasicNotificationSender(context));
		// Registered here, so only once for the singleton, to handle the "action_mp_btn" broadcast
		// of custom-notification buttons.
		ReceiverRegistry.register(new ButtonReceiver(), new IntentFilter("action_mp_btn"));
	}

	public static synchronized NotificationCenter getInstance() {
		if (instance == null) {
			instance = new NotificationCenter(MobSDK.getContext());
		}
		return instance;
	}

	/**
	 * A push notification is shown under its mob notify id, else its message id.
	 */
	public static String tagOf(MobPushNotifyMessage msg) {
		// Example: with no mob notify id and message id "n1" the tag is "n1"; with mob notify id
		// "m7" the tag is "m7".
		return TextUtils.isEmpty(msg.getMobNotifyId()) ? msg.getMessageId() : msg.getMobNotifyId();
	}

	@Override
	public void handleMessage(MobPushNotifyMessage message) {
		// Every message shown through here uses id 0, so two push notifications differ only by
		// tag, and cancelById(0) removes them all.
		showMessage(message, 0);
	}

	@Override
	public void showCustom(MobPushCustomNotification customMessage) {
		handleMessage(customMessage);
	}

	@Override
	public void updateNotification(MobPushNotifyMessage message) {
		// Posts again through the same path, so it reaches the same tag and id 0 as the first
		// showing.
		handleMessage(message);
	}

	@Override
	public void showMessage(MobPushNotifyMessage message, int notifyId) {
		// When disabled, the message is dropped without building or logging anything.
		if (NotificationConfig.getInstance().isDisabled()) {
			return;
		}
		Notification.Builder builder = buildMessage(message, notifyId);
		Bundle bundle = new Bundle();
		bundle.putSerializable("msg", message);
		// Spec messages need non-null temp extras. Each key present must hold exactly the boxed
		// type cast below, or the cast throws ClassCastException; for example, an Integer under
		// "scheduleFlush" fails.
		if (message.isSpec()) {
			HashMap<String, Object> temp = message.getTempExtras();
			if (temp.containsKey("scheduleFlush")) {
				bundle.putLong("scheduleFlush", (Long) temp.get("scheduleFlush"));
			}
			if (temp.containsKey("transactionFlush")) {
				bundle.putLong("transactionFlush", (Long) temp.get("transactionFlush"));
			}
			if (temp.containsKey("topExpire")) {
				bundle.putFloat("topExpire", (Float) temp.get("topExpire"));
			}
			if (temp.containsKey("topNeedDelete")) {
				bundle.putBoolean("topNeedDelete", (Boolean) temp.get("topNeedDelete"));
			}
			NotifierFactory.getInstance(context).notify(tagOf(message), notifyId, builder, bundle);
		} else {
			sender.notify(tagOf(message), notifyId, builder, bundle);
		}
	}

	@Override
	public Notification.Builder buildMessage(MobPushNotifyMessage message, int notifyId) {
		Notification.Builder builder;
		// From SDK 26 a channel id is required, and getChannelId also creates the channel when it
		// is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, ChannelManager.getInstance().getChannelId());
		} else {
			builder = new Notification.Builder(context);
		}
		int icon = PushConfig.getSmallIconResId();
		// The setting defaults to 0, so the app's own icon is used unless a positive resource id
		// is configured.
		builder.setSmallIcon(icon < 1 ? context.getApplicationInfo().icon : icon);
		String title = message.getTitle();
		if (TextUtils.isEmpty(title)) {
			title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}
		builder.setContentTitle(title);
		builder.setContentText(message.getContent());
		builder.setWhen(message.getTimestamp());
		builder.setAutoCancel(true);
		builder.setContentIntent(broadcast("com.mob.push.intent.NOTIFICATION_OPENED", message));
		builder.setDeleteIntent(broadcast("com.mob.push.intent.NOTIFICATION_DELETE", message));

		// Style 1 is big text, 2 a big picture loaded from the styleContent path (skipped when
		// empty), and 3 an inbox of the given lines. Any other value keeps the plain layout.
		switch (message.getStyle()) {
			case 1:
				builder.setStyle(new Notification.BigTextStyle().bigText(message.getStyleContent()));
				break;
			case 2:
				if (!TextUtils.isEmpty(message.getStyleContent())) {
					builder.setStyle(new Notification.BigPictureStyle()
							.bigPicture(BitmapHelper.getBitmap(message.getStyleContent())));
				}
				break;
			case 3:
				Notification.InboxStyle inbox = new Notification.InboxStyle();
				if (message.getInboxStyleContent() != null) {
					for (String line : message.getInboxStyleContent()) {
						inbox.addLine(line);
					}
				}
				builder.setStyle(inbox);
				break;
			default:
				break;
		}

		// Example: voice true, shake false, sound 1 and light 1, with no sound resource found,
		// gives DEFAULT_SOUND | DEFAULT_LIGHTS = 1 | 4 = 5. Lights depend only on the ringer
		// setting, not on the message.
		int defaults = 0;
		if (message.isVoice() && sound != 0) {
			int soundRes = TextUtils.isEmpty(message.getNotifySound()) ? 0
					: ResHelper.getRawRes(context, message.getNotifySound());
			// A positive id means notifySound named a raw resource, which is played through its
			// android.resource URI; otherwise the system default sound is used.
			if (soundRes > 0) {
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundRes));
			} else {
				defaults |= Notification.DEFAULT_SOUND;
			}
		}
		if (message.isShake() && vibrate != 0) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (light != 0) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		builder.setDefaults(defaults);

		if (!TextUtils.isEmpty(message.getIconPath())) {
			builder.setLargeIcon(BitmapHelper.getBitmap(message.getIconPath()));
		}
		if (!TextUtils.isEmpty(message.getCategory())) {
			builder.setCategory(message.getCategory());
		}
		if (message.isLockscreenVisible()) {
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		if (!TextUtils.isEmpty(message.getIconColor())) {
			// A colour string that Color.parseColor rejects is logged and leaves the accent colour
			// unset instead of failing the build.
			try {
				builder.setColor(Color.parseColor(message.getIconColor()));
			} catch (Throwable t) {
				ErrorLogger.getInstance().warn(t);
			}
		}
		if (message.getAndroidBadge() > 0) {
			builder.setNumber(message.getAndroidBadge());
		}
		return builder;
	}

	private PendingIntent broadcast(String action, MobPushNotifyMessage message) {
		Intent intent = ActionIntentFactory.create(action);
		intent.putExtra("msg", message);
		// The request code comes from NotificationConfig.incrementCounter(). As long as it differs
		// on each call, the PendingIntents of different notifications stay separate, and
		// FLAG_UPDATE_CURRENT does not rewrite an earlier one's "msg" extra.
		return PendingIntentHelper.create(context, NotificationConfig.incrementCounter(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void buildNotification(Notification.Builder builder, MobPushCallback<Notification> callback) {
		callback.onCallback(builder.build());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The config stores the inverse, so setEnabled(false) makes showMessage drop every later
		// message.
		NotificationConfig.getInstance().setDisabled(!enabled);
	}

	/**
	 * 0 turns sound, vibration or lights off for later notifications; importance is given to the
	 * channel when it is created.
	 */
	@Override
	public void setRingerConfig(int sound, int vibrate, int light, int importance) {
		this.sound = sound;
		this.vibrate = vibrate;
		this.light = light;
		// A channel that already exists keeps its old importance, since getChannelId only creates
		// a missing one.
		this.importance = importance;
	}

	public int getImportance() {
		return importance;
	}

	public int getSound() {
		return sound;
	}

	@Override
	public void cancelById(int id) {
		// Matches on id alone, so every active notification with this id is cancelled, whatever
		// its tag.
		for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
			if (sbn.getId() == id) {
				notificationManager.cancel(sbn.getTag(), id);
			}
		}
	}

	/**
	 * Same as cancelById(int), as are dismissId and dismiss below.
	 */
	@Override
	public void removeById(int id) {
		cancelById(id);
	}

	@Override
	public void dismissId(int id) {
		cancelById(id);
	}

	@Override
	public void dismiss(int id) {
		cancelById(id);
	}

	@Override
	public void cancelTagged(String tag, int id) {
		// Cancels one notification by its exact tag and id pair; cancelById(String, int) below
		// does the same.
		notificationManager.cancel(tag, id);
	}

	@Override
	public void cancelById(String tag, int id) {
		notificationManager.cancel(tag, id);
	}

	@Override
	public void cancelByTag(String tag) {
		for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
			// TextUtils.equals is null-safe, so a null tag matches untagged notifications of any
			// id.
			if (TextUtils.equals(tag, sbn.getTag())) {
				notificationManager.cancel(tag, sbn.getId());
			}
		}
	}

	@Override
	public void cancelIds(int[] ids) {
		// A null array throws NullPointerException; an empty one does nothing.
		for (int id : ids) {
			cancelById(id);
		}
	}

	@Override
	public void clear() {
		// Removes every notification this app has posted, not only the SDK's.
		notificationManager.cancelAll();
	}

	@Override
	public INotificationEmitter getEmitter() {
		return this;
	}

	/**
	 * The custom notification's button: cancels that notification, then opens the button's
	 * address when it has one.
	 */
	private class ButtonReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Cancels first, with id 0 when the extra is absent, so the notification goes away
			// even if opening the address fails.
			notificationManager.cancel(intent.getStringExtra("notification_tag"), intent.getIntExtra("notification_id", 0));
			// The broadcast must carry "msg"; without it, message is null and the next line
			// throws.
			MobPushNotifyMessage message = (MobPushNotifyMessage) intent.getSerializableExtra("msg");
			if (TextUtils.isEmpty(message.getButtonSkipIntentUri())) {
				return;
			}
			try {
				Intent target = Intent.parseUri(message.getButtonSkipIntentUri(), Intent.URI_INTENT_SCHEME);
				// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from outside an
				// Activity context.
				target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(target);
			} catch (Throwable t) {
				ErrorLogger.getInstance().log(t);
			}
		}
	}
}
