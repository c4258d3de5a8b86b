/*
 * Picks one pinned-notification implementation and forwards calls to it: the constructor chooses
 * OreoNotifier on API 26 and above and LegacyNotifier below, and notify, getTag, setListener and
 * registerReceivers are passed straight through. getInstance keeps one shared factory. The two
 * subclasses share the same collapse step, which re-posts the message as an ordinary dismissible
 * notification under the same tag and id. They differ in how they post and silence it: the Oreo
 * variant groups the pinned post under "mob_a" and sets the channel, while the legacy variant
 * raises priority and turns off vibration, sound and lights.
 */
package com.mob.pushsdk.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.mob.pushsdk.core.ChannelManager;
import com.mob.pushsdk.notify.api.ValueCallback;
import com.mob.pushsdk.utils.NullChecks;

public class NotifierFactory implements Notifier {

    /**
     * Set once by initNotifier and never replaced afterwards.
     */
    private Notifier notifier;
    private static volatile NotifierFactory instance;

    public NotifierFactory(Context context) {
        initNotifier(context);
    }

    /**
     * Each new factory builds a new notifier, and with it its own executor, receiver registration
     * and alarms.
     */
    private void initNotifier(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifier = new OreoNotifier(context);
        } else {
            notifier = new LegacyNotifier(context);
        }
    }

    /**
     * Double-checked lazy init on a volatile field. Only the context from the first call is used.
     */
    public static NotifierFactory getInstance(Context context) {
        if (NullChecks.isNull(instance)) {
            synchronized (NotifierFactory.class) {
                if (NullChecks.isNull(instance)) {
                    instance = new NotifierFactory(context);
                }
            }
        }
        return instance;
    }


    @Override
    public void notify(String tag, int nid, Notification.Builder builder, Bundle extras) {
        if (notifier != null)
            notifier.notify(tag, nid, builder, extras);
    }

    @Override
    public String getTag() {
        if (notifier != null)
            return notifier.getTag();
        return null;
    }

    @Override
    public void setListener(ValueCallback valueCallback) {
        if (notifier != null)
            notifier.setListener(valueCallback);
    }

    @Override
    public void registerReceivers(int[] ids) {
        if (notifier != null)
            notifier.registerReceivers(ids);
    }


    public static final class OreoNotifier extends BaseNotifier {
        public OreoNotifier(Context context) {
            super(context);
        }

        /**
         * Builds the collapsed message, stops the re-notify alarm, and overwrites the flags with
         * those saved before ONGOING_EVENT and NO_CLEAR were added, so the re-post under the same
         * tag and id can be dismissed.
         */
        @Override
        protected void refreshNotification() {
            notification = buildCollapsedNotification();
            if (NullChecks.isNotNull(notification)) {
                stopReNotify();
                notification.flags = originalFlags;
                notificationManager.notify(tag, notificationId, notification);
            }
        }

        @Override
        protected void applyBundleConfig(String tag, int nid, Notification.Builder builder, Bundle extras) {
            super.applyBundleConfig(tag, nid, builder, extras);
            setGroupKey(builder, "mob_a");
            notification = buildNotification(tag, nid, builder, extras);
            notificationManager.notify(tag, nid, notification);
        }

        @Override
        protected void applyDefaults() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ChannelManager.getInstance().getChannelId());
            }

        }
    }


    public static final class LegacyNotifier extends BaseNotifier {
        public LegacyNotifier(Context context) {
            super(context);
        }

        /**
         * Same collapse as the Oreo variant.
         */
        @Override
        protected void refreshNotification() {
            notification = buildCollapsedNotification();
            if (NullChecks.isNotNull(notification)) {
                stopReNotify();
                notification.flags = originalFlags;
                notificationManager.notify(tag, notificationId, notification);
            }
        }

        @Override
        protected void applyBundleConfig(String tag, int nid, Notification.Builder builder, Bundle extras) {
            super.applyBundleConfig(tag, nid, builder, extras);
            builder.setPriority(Notification.PRIORITY_MAX);
            notification = buildNotification(tag, nid, builder, extras);
            notificationManager.notify(tag, nid, notification);
        }

        @Override
        protected void applyDefaults() {
            builder.setVibrate(null);
            builder.setVibrate(new long[]{0});
            builder.setSound(null);
            builder.setLights(Color.argb(0, 0, 0, 0), 0, 0);
            builder.setDefaults(8);
        }
    }
}
