/*
 * Holds process-wide notification settings and counters. getInstance lazily creates one shared
 * instance under a class lock. That instance holds the channel-config callback and a disabled
 * flag, and each setter logs the change through BuryReporter before storing it. Two static atomic
 * counters stand apart from the instance. counter hands out increasing ints, which the custom
 * sender uses as PendingIntent request codes. globalCount is a shared tally that callers can set,
 * add to or decrement.
 */
package com.mob.pushsdk.notify.api;

import com.mob.pushsdk.MobPushChannelConfigCallback;
import com.mob.pushsdk.bury.BuryReporter;
import com.mob.pushsdk.utils.NullChecks;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationConfig {

	/**
	 * Assigned only inside getInstance, and only while it is still null.
	 */
	private static NotificationConfig instance;

	private MobPushChannelConfigCallback configCallback;
	private AtomicBoolean disabled = new AtomicBoolean(false);

	private static AtomicInteger counter = new AtomicInteger(0);

	public static volatile AtomicInteger globalCount = new AtomicInteger(0);

	/**
	 * The null check and the creation both run under the class lock, so two threads making the
	 * first call concurrently still get the same object.
	 */
	public static NotificationConfig getInstance() {
		synchronized (NotificationConfig.class) {
			if (NullChecks.isNull(instance)) {
				instance = new NotificationConfig();
			}
		}
		return instance;
	}

	public MobPushChannelConfigCallback getConfigCallback() {
		return configCallback;
	}

	public void setConfigCallback(MobPushChannelConfigCallback configCallback) {
		BuryReporter.getInstance().addLog(4, "setOnConfigCallback");
		this.configCallback = configCallback;
	}

	public boolean isDisabled() {
		return disabled.get();
	}

	public void setDisabled(boolean disabled) {
		BuryReporter.getInstance().addLog(4, "setDisableMobPushChannel:"+disabled);
		this.disabled.set(disabled);
	}


	/**
	 * Starts at 0, so the first call returns 1. Like any AtomicInteger, it wraps to a negative
	 * value after Integer.MAX_VALUE.
	 */
	public static int incrementCounter() {
		return counter.addAndGet(1);
	}

	public static int getGlobalCount() {
		return globalCount.get();
	}

	public static void setGlobalCount(int count) {
		globalCount.set(count);
	}

	public static void addGlobalCount(int i) {
		globalCount.addAndGet(i);
	}

	/**
	 * Returns the value after decrementing. Nothing here stops it from going below zero.
	 */
	public static int decrementGlobalCount() {
		return globalCount.decrementAndGet();
	}
}
