package com.mob.pushsdk;

/**
 * Set by an app on NotificationConfig to hear of channel settings.
 */
public interface MobPushChannelConfigCallback {
}
