/*
 * Keeps one push message pinned as an ongoing notification that the user cannot swipe away, drawn
 * with a custom layout, and re-posts it until it expires, is closed or is opened. notify loads the
 * app label and icon, cancels or collapses the previously pinned message, lets the subclass post
 * the new one, then arms a re-notify alarm and, when topExpire is given, an expiry alarm.
 * NotificationReceiver turns those alarms, the close button, open/delete broadcasts and chosen
 * system broadcasts into refreshes or dismissals. The work is queued on one single-thread
 * executor, so the shared builder, tag, id and intervals are mostly touched in queue order.
 */
package com.mob.pushsdk.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.config.PushConfig;
import com.mob.pushsdk.core.ChannelManager;
import com.mob.pushsdk.core.RefreshTriggers;
import com.mob.pushsdk.core.common.SafeTaskRunner.SafeRunnable;
import com.mob.pushsdk.core.log.ErrorLogger;
import com.mob.pushsdk.notify.NotificationCenter;
import com.mob.pushsdk.notify.api.ValueCallback;
import com.mob.pushsdk.report.MessageReporter;
import com.mob.pushsdk.utils.ActionIntentFactory;
import com.mob.pushsdk.utils.AppInfoLoader;
import com.mob.pushsdk.utils.CallbackDispatcher;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.pushsdk.utils.PendingIntentHelper;
import com.mob.pushsdk.utils.ReceiverRegistry;
import com.mob.pushsdk.utils.UiModeUtils;
import com.mob.tools.utils.DH;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply refreshNotification, which collapses the pinned message into an ordinary one,
 * and applyDefaults, and they override applyBundleConfig to post the pinned notification.
 */
abstract class BaseNotifier implements Notifier {

	/**
	 * Tag and id of the currently pinned notification; clearState resets them to an empty tag and
	 * -1, and cancelNotification does nothing while the tag is empty.
	 */
	protected volatile int notificationId;
	protected volatile String tag;
	/**
	 * Minimum gap between refreshes caused by system broadcasts; taken in seconds from the
	 * transactionFlush extra, 10 s by default.
	 */
	private long transactionFlushMs = 10000L;
	/**
	 * Delay of the re-notify alarm and minimum gap between alarm-driven refreshes; taken in
	 * minutes from the scheduleFlush extra, 3 min by default, and zero turns the alarm off.
	 */
	private long scheduleFlushMs = 180000L;
	protected NotificationManager notificationManager;
	private AlarmManager alarmManager;
	protected Notification.Builder builder;
	protected Notification notification;
	/**
	 * Single worker that runs registration, notify, refreshes and receiver handlers one after
	 * another.
	 */
	private ExecutorService executor;
	protected Context context;
	/**
	 * Request code for the next close-button PendingIntent; it starts above the codes 1 and 3 used
	 * by the alarm intents and grows by one for each layout built, so a new close intent does not
	 * update an earlier one.
	 */
	private int closeRequestCode = 10;
	protected Bundle extras;
	/**
	 * Wall-clock ms of the last accepted re-post, checked by throttledNotify.
	 */
	private long lastNotifyTime;
	/**
	 * Small icon for the layout; -1 until notify loads it from PushConfig, or from the app icon
	 * when the configured id is below 1.
	 */
	private int iconRes = -1;
	private String appName = "";
	/**
	 * Guards clearState and getTag.
	 */
	private Object lock = new Object();
	private PendingIntent reNotifyIntent;
	private PendingIntent persistCancelIntent;
	/**
	 * Receives "tag,id" when the pinned message is dismissed through the close button or an
	 * open/delete broadcast.
	 */
	private ValueCallback listener;
	/**
	 * Flags of the pinned notification before ONGOING_EVENT and NO_CLEAR are added; the collapse
	 * path puts them back.
	 */
	protected int originalFlags;
	private boolean receiverRegistered = false;
	private NotificationReceiver receiver;
	/**
	 * Hours until the expiry alarm; Float.MAX_VALUE means that no expiry alarm is set.
	 */
	float topExpireHours = Float.MAX_VALUE;

	/**
	 * Managers come from the given context, and the re-notify (code 1) and persist-cancel (code 3)
	 * PendingIntents are built once and reused both to schedule and to cancel their alarms; either
	 * stays null when the factory returns no intent.
	 */
	public BaseNotifier(Context context) {
		this.context = context.getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent reNotifyIntent = ActionIntentFactory
				.create("action_re_notify");
		if (NullChecks.isNotNull(reNotifyIntent)) {
			this.reNotifyIntent = PendingIntentHelper.create(context, 1,
					reNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		Intent persistCancelIntent = ActionIntentFactory
				.create("action_persist_cancel");
		if (NullChecks.isNotNull(persistCancelIntent)) {
			this.persistCancelIntent = PendingIntentHelper.create(context, 3,
					persistCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		init();
	}

	private void init() {
		// One thread with a 128-slot queue; under ThreadPoolExecutor's default abort policy,
		// execute throws RejectedExecutionException once the queue is full.
		executor = new ThreadPoolExecutor(1, 1, 3, TimeUnit.MINUTES,
				new LinkedBlockingDeque<Runnable>(
						128));
		// Registers with the configured or default triggers; the registration runs on the
		// executor, not within the constructor.
		registerReceivers(null);
	}

	/**
	 * Replaces the broadcast receiver on the executor: an earlier registration is dropped first,
	 * so only one receiver is live at a time. Each known trigger id from 1 to 9 adds one system
	 * action, and unknown ids add nothing.
	 */
	@Override
	public void registerReceivers(final int[] ids) {
		executor.execute(new SafeRunnable() {
			@Override
			public void safeRun() {
				if (receiverRegistered && NullChecks.isNotNull(receiver)) {
					MobSDK.getContext().unregisterReceiver(receiver);
					receiverRegistered = false;
				}
				int[] triggerIds = ids;
				// A null or empty argument falls back to the configured triggers; only a null
				// result from PushConfig falls back to the defaults, so an empty configured list
				// leaves just the internal actions.
				if (!(NullChecks.isNotNull(triggerIds) && triggerIds.length > 0)) {
					triggerIds = PushConfig.getRefreshTriggers();
				}
				if (NullChecks.isNull(triggerIds)) {
					triggerIds = RefreshTriggers.DEFAULT_IDS;
				}
				// The re-notify alarm action is always included, and the four internal actions are
				// added after the triggers.
				IntentFilter filter = new IntentFilter("action_re_notify");
				for (int actionId : triggerIds) {
					switch (actionId) {
						case 7:
							addFilterAction(filter, Intent.ACTION_BATTERY_CHANGED); // 系统电量变化的广播
							break;
						case 5:
							addFilterAction(filter, Intent.ACTION_USER_PRESENT); // 用户解锁屏幕
							break;
						case 2:
							addFilterAction(filter, Intent.ACTION_SCREEN_ON); // 屏幕点亮
							break;
						case 1:
							addFilterAction(filter, Intent.ACTION_POWER_CONNECTED); // 充电
							break;
						case 6:
							addFilterAction(filter, Intent.ACTION_POWER_DISCONNECTED); // 断开充电
							break;
						case 4:
							addFilterAction(filter, Intent.ACTION_MEDIA_MOUNTED); // 插拔SD卡
							break;
						case 8:
							addFilterAction(filter, Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // 系统对话框关闭
							break;
						case 9:
							addFilterAction(filter, "android.media.VOLUME_CHANGED_ACTION"); // 音量变化
							break;
						case 3:
							addFilterAction(filter, ConnectivityManager.CONNECTIVITY_ACTION); // 网络状况变化
							break;
					}
				}
				addFilterAction(filter, "com.mob.push.intent.NOTIFICATION_OPENED");
				addFilterAction(filter, "com.mob.push.intent.NOTIFICATION_DELETE");
				addFilterAction(filter, "action_close_notification");
				addFilterAction(filter, "action_persist_cancel");
				receiver = new NotificationReceiver();
				ReceiverRegistry.register(receiver, filter);
				receiverRegistered = true;
			}

		});
	}

	/**
	 * Ignores a null filter, an empty action and an action already in the filter.
	 */
	private void addFilterAction(IntentFilter filter, String actionStr) {
		if (NullChecks.isNull(filter) || TextUtils.isEmpty(actionStr)) {
			return;
		}
		if (!filter.hasAction(actionStr)) {
			filter.addAction(actionStr);
		}
	}

	/**
	 * Queues the whole show sequence on the executor; the steps after the app info lookup run
	 * inside the loader's callback.
	 */
	@Override
	public void notify(final String tag, final int nid,
			final Notification.Builder builder, final Bundle extras) {
		executor.execute(new SafeRunnable() {
			@Override
			public void safeRun() {
				AppInfoLoader.getInstance().loadApplicationInfo(
						DH.SyncMtd.getPackageName(), 0,
						new MobPushCallback<ApplicationInfo>() {
							public void loadAppInfo(ApplicationInfo applicationInfo) {
								PackageManager pm = MobSDK.getContext().getPackageManager();
								try {
									appName = String.valueOf(pm
											.getApplicationLabel(applicationInfo));
									// A configured small icon id below 1 counts as unset, so the
									// app's own icon is used.
									if (PushConfig.getSmallIconResId() < 1) {
										iconRes = applicationInfo.icon;
									}else{
										iconRes = PushConfig.getSmallIconResId();
									}
								} catch (Throwable t) {
									ErrorLogger.getInstance().log(t);
								}
								try {
									// Both alarms of the previously pinned message are cancelled
									// before the new message replaces it.
									cancelReNotifyAlarm();
									cancelTopPersistAlarm();
									// Mode 1 removes the old pinned notification; any other mode
									// collapses it into an ordinary one, and pause then holds the
									// executor for one second before the new post.
									if (PushConfig.getReplaceMode() == 1) {
										cancelNotification();
									} else {
										refreshNotification();
										pause();
									}
									// Subclasses post the pinned notification inside
									// applyBundleConfig; applyDefaults then changes the stored
									// builder, so its settings reach later re-posts rather than
									// this first post.
									applyBundleConfig(tag, nid, builder, extras);
									applyDefaults();
									scheduleReNotify();
									scheduleTopPersistAlarm();
								} catch (Throwable t) {
									ErrorLogger.getInstance().log(t);
									// A failure is reported for the message in extras with report
									// code 11 and the exception text.
									try {
										MobPushNotifyMessage msg = ResHelper
												.forceCast(extras
														.getSerializable("msg"), null);
										Map<String, String> ext = new HashMap<String, String>();
										ext.put("msg", "Tp Notify:" + t);
										MessageReporter.getInstance().report(msg, ext, 11);
									} catch (Throwable t0) {
										ErrorLogger.getInstance().error(t0);
									}
								}

							}

							@Override
							public void onCallback(ApplicationInfo applicationInfo) {
								loadAppInfo(applicationInfo);
							}

						});
			}
		});
	}

	/**
	 * Blocks the executor thread for one second and delays every task queued behind it.
	 */
	protected void pause() {
		try {
			Thread.sleep(1000);
		} catch (Throwable t) {
			ErrorLogger.getInstance().log(t);
		}
	}

	protected abstract void refreshNotification();

	/**
	 * Cancels the current tag and id; after clearState the tag is empty and nothing is cancelled.
	 */
	private void cancelNotification() {
		try {
			boolean have = NullChecks.isNotNull(notificationManager)
					&& !TextUtils.isEmpty(tag);
			if (have) {
				notificationManager.cancel(tag, notificationId);
			}
		} catch (Throwable t) {
			ErrorLogger.getInstance().log(t);
		}
	}

	/**
	 * Each of the three intervals is read independently, and a missing or negative value restores
	 * its default. Example: scheduleFlush 5 gives 300000 ms, transactionFlush 30 gives 30000 ms,
	 * topExpire 1.5 stays 1.5 hours; null extras reset all three. Tag, id and builder are used
	 * only by the subclass overrides.
	 */
	protected void applyBundleConfig(String tag, int nid,
			Notification.Builder builder, Bundle extras) {
		if (extras != null) {
			if (extras.containsKey("scheduleFlush")) {
				long value = extras.getLong("scheduleFlush");
				if (value >= 0) {
					scheduleFlushMs = value * 60 * 1000;
				} else {
					resetFlushInterval();
				}
			} else {
				resetFlushInterval();
			}
			if (extras.containsKey("transactionFlush")) {
				long value = extras.getLong("transactionFlush");
				if (value >= 0) {
					transactionFlushMs = value * 1000;
				} else {
					resetTransactionInterval();
				}
			} else {
				resetTransactionInterval();
			}
			if (extras.containsKey("topExpire")) {
				float value = extras.getFloat("topExpire");
				if (value >= 0) {
					topExpireHours = value;
				} else {
					resetTopExpire();
				}
			} else {
				resetTopExpire();
			}
		} else {
			resetAllIntervals();
		}
		ErrorLogger.getInstance().log( "nt=" + scheduleFlushMs + ";ne="
				+ transactionFlushMs + ";topPersistTime=" + topExpireHours);
	}

	/**
	 * Returns null unless extras hold a msg. Otherwise it fills the mobpush_notification_layout
	 * with the message content as subtitle (hidden when empty), the icon and app label, and a
	 * close button that shows unless topNeedDelete is false. Views are looked up by resource name
	 * through ResHelper.
	 */
	private RemoteViews buildRemoteViews(String tag, int nid, Bundle extras) {
		RemoteViews remoteViews = null;
		if (!NullChecks.isNull(extras) && extras.containsKey("msg")) {
			boolean topCancel = true;
			if (extras.containsKey("topNeedDelete")) {
				topCancel = extras.getBoolean("topNeedDelete", true);
			}
			MobPushNotifyMessage msg = (MobPushNotifyMessage) extras
					.get("msg");
			int layoutId = ResHelper.getResId(context, "layout", "mobpush_notification_layout");
			remoteViews = new RemoteViews(context.getPackageName(), layoutId);
			String description = msg.getContent();
			int descViewId = ResHelper.getResId(context, "id", "mobpush_notification_subtitle_tv");
			adjustTextColor(remoteViews);
			if (!TextUtils.isEmpty(description)) {
				remoteViews.setViewVisibility(descViewId, View.VISIBLE);
				remoteViews.setTextViewText(descViewId, description);
			} else {
				remoteViews.setViewVisibility(descViewId, View.GONE);
			}
			int descCancelId = ResHelper
					.getResId(context, "id", "mobpush_notification_close_iv");
			remoteViews.setViewVisibility(descCancelId,
					topCancel ? View.VISIBLE : View.GONE);
			int iconId = ResHelper.getResId(context, "id", "mobpush_small_icon");
			remoteViews.setImageViewResource(iconId, iconRes);
			int appNameId = ResHelper.getResId(context, "id", "mobpush_app_name_tv");
			remoteViews.setTextViewText(appNameId, appName);
			Intent intent = ActionIntentFactory
					.create("action_close_notification");
			if (NullChecks.isNotNull(intent)) {
				intent.putExtra("tag", tag);
				intent.putExtra("id", nid);
				intent.setPackage(context.getPackageName());
				// The close intent carries this tag and id, which handleClose reads back.
				PendingIntent close = PendingIntentHelper.create(context, closeRequestCode,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				closeRequestCode ++;
				remoteViews.setOnClickPendingIntent(descCancelId, close);
			}
		}
		return remoteViews;
	}

	private void resetFlushInterval() {
		scheduleFlushMs = 1000 * 60 * 3;
	}

	private void resetTransactionInterval() {
		transactionFlushMs = 1000 * 10;
	}

	private void resetTopExpire() {
		topExpireHours = Float.MAX_VALUE;
	}

	private void resetAllIntervals() {
		resetTransactionInterval();
		resetFlushInterval();
		resetTopExpire();
	}

	protected abstract void applyDefaults();

	/**
	 * Hook that arms the re-notify alarm at the end of notify.
	 */
	protected void scheduleReNotify() {
		scheduleReNotifyAlarm();
	}

	private void scheduleTopPersistAlarm() {
		if (topExpireHours == Float.MAX_VALUE) {
			return;
		}
		// Expiry is topExpireHours converted to ms from now; for example, 1.5 hours gives
		// 5,400,000 ms, and at that time handlePersistCancel collapses the message.
		long time = System.currentTimeMillis()
				+ (long) ((topExpireHours * 1000 * 60) * 60);
		// 通过类似延时的方式，消除通知
		scheduleAlarm(persistCancelIntent, time);
	}

	private void cancelTopPersistAlarm() {
		cancelAlarm(persistCancelIntent);
	}

	private void scheduleReNotifyAlarm() {
		// A zero interval turns the alarm off. The alarm fires once, and handleRefresh arms it
		// again each time it arrives.
		if (scheduleFlushMs <= 0) {
			return;
		}
		// 设置闹钟，到时触发一次重新通知
		long time = System.currentTimeMillis() + scheduleFlushMs;
		scheduleAlarm(reNotifyIntent, time);
	}

	private void cancelReNotifyAlarm() {
		cancelAlarm(reNotifyIntent);
	}

	/**
	 * Exact RTC_WAKEUP alarm from API 19 on, plain set below; the M and KITKAT branches make the
	 * same call. A failure is only logged, so that timer is then not armed.
	 */
	private void scheduleAlarm(PendingIntent pi, long time) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
				}
			}
		} catch (Throwable t) {
			ErrorLogger.getInstance().error(t);
		}
	}

	/**
	 * Nothing to do when either the manager or the intent is missing.
	 */
	private void cancelAlarm(PendingIntent pi) {
		boolean noNeedCancelAlarm = NullChecks.isNull(alarmManager)
				|| NullChecks.isNull(pi);
		if (noNeedCancelAlarm) {
			return;
		}
		try {
			alarmManager.cancel(pi);
		} catch (Throwable t0) {
			ErrorLogger.getInstance().error(t0);
		}
	}

	/** 停止定时 */
	protected void stopReNotify() {
		cancelReNotifyAlarm();
	}

	/**
	 * Makes this message the current one by storing tag, id, builder and extras for later
	 * re-posts, attaches the custom layout, and returns a notification the user cannot swipe away.
	 */
	protected Notification buildNotification(String tag, int nid,
			Notification.Builder builder, Bundle extras) {
		this.tag = tag;
		this.notificationId = nid;
		this.builder = builder;
		this.extras = extras;
		RemoteViews remoteViews = buildRemoteViews(tag, nid, extras);
		if (NullChecks.isNotNull(remoteViews)) {
			ErrorLogger.getInstance().log( "mobpush rv ok  ");
			// From API 24 the layout becomes the expanded view, except on Meizu, where it is set
			// as the main content view, as on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isMeizu()) {
				builder.setCustomBigContentView(remoteViews);
			} else {
				builder.setContent(remoteViews);
			}
		} else {
			ErrorLogger.getInstance().log( "mobpush rv failed");
		}
		Notification notification = buildNotificationObject(this.builder);
		// Flags are saved before ONGOING_EVENT and NO_CLEAR are added, so the collapse path can
		// restore a dismissible notification.
		originalFlags = notification.flags;
		notification.flags = originalFlags | Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		return notification;
	}

	/**
	 * Rebuilds from the stored builder with the current time as its timestamp and the pinned flags
	 * added again; returns null once clearState has dropped the builder.
	 */
	protected Notification rebuildNotification() {

		if (NullChecks.isNull(builder)) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(ChannelManager.getInstance().getChannelId());
		}
		builder.setWhen(System.currentTimeMillis());
		Notification notification = buildNotificationObject(builder);
		notification.flags = originalFlags | Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		return notification;
	}

	/**
	 * Fresh builder for the stored message from NotificationCenter on the current channel; null
	 * when the current extras hold no msg.
	 */
	private Notification.Builder buildMessageBuilder() {
		if (NullChecks.isNull(extras) || !extras.containsKey("msg")) {
			return null;
		}
		MobPushNotifyMessage msg = (MobPushNotifyMessage) extras.get("msg");
		Notification.Builder builder = NotificationCenter.getInstance().buildMessage(msg, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(ChannelManager.getInstance().getChannelId());
		}
		{
			// 关闭声音、震动和指示灯
			builder.setVibrate(null);
			builder.setVibrate(new long[] {0});
			builder.setSound(null);
			builder.setLights(Color.argb(0, 0, 0, 0), 0, 0);
			builder.setDefaults(8);
		}
		return builder;
	}

	/**
	 * Turns the pinned message into an ordinary one. The message builder replaces the stored
	 * builder when one can be made, the custom views are removed, and group "mob_b" is set. The
	 * result keeps the builder's flags, which the subclasses then overwrite with originalFlags.
	 * Returns null while nothing is pinned.
	 */
	protected Notification buildCollapsedNotification() {
		if (NullChecks.isNull(builder)) {
			return null;
		}
		Notification.Builder messageBuilder = buildMessageBuilder();
		if (NullChecks.isNotNull(messageBuilder)) {
			builder = messageBuilder;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setCustomBigContentView(null);
		} else {
			builder.setContent(null);
		}
		setGroupKey(builder, "mob_b");
		return buildNotificationObject(builder);
	}

	/**
	 * Does nothing unless grouping is enabled in PushConfig, both arguments are present and the
	 * API level is 20 or above.
	 */
	protected void setGroupKey(Notification.Builder builder, String groupKey) {
		if (!PushConfig.isGroupEnabled()) {
			return;
		}
		if (NullChecks.isNull(builder) || TextUtils.isEmpty(groupKey)) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			builder.setGroup(groupKey);
		}
	}

	/** 清除缓存的引用 */
	private void clearState(boolean dismissOrRemoveAll) {
		// Once the builder is dropped, later refreshes, re-posts and collapses do nothing. The
		// listener gets "tag,id" (tag abc with id 5 gives "abc,5") only when dismissOrRemoveAll is
		// true, and the string is formed before the fields are reset.
		synchronized (lock) {
			String tagAndId = this.tag;
			tagAndId += ",";
			tagAndId += this.notificationId;
			if (dismissOrRemoveAll && NullChecks.isNotNull(listener)) {
				listener.onResult(tagAndId);
			}
			this.builder = null;
			this.tag = "";
			this.notificationId = -1;
			this.notification = null;
		}
	}

	/**
	 * Clears the state and tells the listener; used when the user closes, opens or deletes the
	 * current message.
	 */
	private void dismissCurrent() {
		clearState(true);
	}

	/**
	 * build() from API 16, getNotification() below.
	 */
	private Notification buildNotificationObject(Notification.Builder builder) {
		Notification notification = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		return notification;
	}

	private void throttledNotify(long minInterval) {
		// Skips when the last re-post is no more than minInterval ms ago; with the 10000 ms
		// default, a trigger 8 s after a re-post is dropped and one 12 s after is posted.
		if (System.currentTimeMillis() - lastNotifyTime <= minInterval) {
			return;
		}
		// Set here too (this runs on the executor): a trigger queued before the post below runs
		// must already see the window.
		if (NullChecks.isNotNull(builder)) {
			lastNotifyTime = System.currentTimeMillis();
		}
		// The re-post is queued behind the current task and checks the builder again, since a
		// dismissal queued earlier may have cleared it.
		executor.execute(new SafeRunnable() {
			@Override
			public void safeRun() {
				if (NullChecks.isNotNull(notificationManager)
						&& NullChecks.isNotNull(builder)) {
					lastNotifyTime = System.currentTimeMillis();
					notification = rebuildNotification();
					if (NullChecks.isNotNull(notification)) {
						notificationManager.notify(tag, notificationId, notification);
						ErrorLogger.getInstance().log( "real nty");
					}
				}
			}
		});
	}
	

	private boolean isMeizu() {
		String manufacturer = CallbackDispatcher.getInstance().getManufacturer();
		// Manufacturer is matched case-insensitively.
		if ("meizu".equalsIgnoreCase(manufacturer)) {
			return true;
		}
		return false;

	}

	/**
	 * Routes the close button, the expiry alarm and push open/delete broadcasts to their handlers;
	 * every other action, including the re-notify alarm and the system triggers, is treated as a
	 * refresh.
	 */
	private class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				ErrorLogger.getInstance().log("try refresh notification action=" + action );
				if ("action_close_notification".equals(action)) {
					handleClose(intent);
				} else if ("action_persist_cancel".equals(action)) {
					handlePersistCancel();
				} else if ("com.mob.push.intent.NOTIFICATION_OPENED"
						.equalsIgnoreCase(action)
						|| "com.mob.push.intent.NOTIFICATION_DELETE".equalsIgnoreCase(action)) {
					handleOpened(intent);
				} else {
					handleRefresh(action);
				}
			} catch (Throwable t) {
				ErrorLogger.getInstance().error(t);
			}

		}

		/**
		 * The re-notify alarm is throttled by scheduleFlushMs and system triggers by
		 * transactionFlushMs. A system trigger also cancels the pending alarm, and both paths arm
		 * it again for scheduleFlushMs from now, before the throttle check, so each trigger pushes
		 * the next alarm out.
		 */
		private void handleRefresh(final String action) {
			if (TextUtils.isEmpty(action)) {
				return;
			}
			executor.execute(new SafeRunnable() {
				@Override
				public void safeRun() {
					long minInterval = scheduleFlushMs;
					if (!"action_re_notify".equalsIgnoreCase(action)) {
						minInterval = transactionFlushMs;
						cancelReNotifyAlarm();
					}
					scheduleReNotifyAlarm();
					throttledNotify(minInterval);
				}
			});
		}

		/**
		 * Cancels the notification named by the close intent's tag and id extras, then clears the
		 * current state and tells the listener; an intent without a tag does nothing.
		 */
		private void handleClose(final Intent intent) {
			executor.execute(new SafeRunnable() {
				@Override
				public void safeRun() {
					String tag = "";
					int nid = 0;
					if (NullChecks.isNotNull(intent) && intent.hasExtra("tag")) {
						tag = intent.getStringExtra("tag");
						nid = intent.getIntExtra("id", 0);
					}
					if (!TextUtils.isEmpty(tag)) {
						notificationManager.cancel(tag, nid);
						dismissCurrent();
					}
				}
			});
		}

		/**
		 * At expiry the pinned message is collapsed into a dismissible notification and the state
		 * is cleared without telling the listener.
		 */
		private void handlePersistCancel() {
			executor.execute(new SafeRunnable() {
				@Override
				public void safeRun() {
					refreshNotification();
					clearState(false);
				}
			});
		}

		/**
		 * Opening or deleting any push notification cancels the re-notify alarm; the current state
		 * is dismissed only when the message's tag equals the pinned tag.
		 */
		private void handleOpened(final Intent intent) {
			if (null == intent) return;
			executor.execute(new SafeRunnable() {
				@Override
				public void safeRun() {
					cancelReNotifyAlarm();
					MobPushNotifyMessage msg = ResHelper
							.forceCast(intent.getExtras().getSerializable("msg"), null);
					if (msg != null) {
						String messageTag = NotificationCenter.tagOf(msg);
						if (!TextUtils.isEmpty(messageTag) && messageTag.equals(tag)) {
							dismissCurrent();
						}
					}
				}
			});
		}
	}

	@Override
	public String getTag() {
		synchronized (lock) {
			return tag;
		}
	}

	/**
	 * Text colours change only below API 29 and only in night mode; a failure is logged and leaves
	 * the layout's own colours.
	 */
	private void adjustTextColor(RemoteViews rViews) {
		try {
			if (NullChecks.isNull(rViews)) {
				return;
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				boolean isDarkTheme = UiModeUtils.isNightMode(MobSDK.getContext());
				if (isDarkTheme) {
					int descId = ResHelper
							.getResId(context, "id", "mobpush_notification_subtitle_tv");
					// White text for dark mode on SDK versions before Q.
					rViews.setInt(descId, "setTextColor", Color.WHITE);
					int titleId = ResHelper
							.getResId(context, "id", "mobpush_app_name_tv");
					rViews.setInt(titleId, "setTextColor", Color.WHITE);
				}
			}
		} catch (Throwable throwable) {
			ErrorLogger.getInstance().error(throwable);
		}
	}

	/**
	 * Replaces any earlier listener; with null, clearState makes no callback.
	 */
	@Override
	public void setListener(ValueCallback listener) {
		this.listener = listener;
	}
}
