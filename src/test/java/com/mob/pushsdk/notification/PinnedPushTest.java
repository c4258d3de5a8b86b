/*
 * Drives one pinned push through the real entry path and checks the result end to end. The stored
 * config turns pinning on and a listener is set before start(); then one message is delivered
 * through MCLSDK.deliver. The test checks the posted notification's flags and expanded layout, and
 * the two alarms it schedules. It then clicks the close button and waits for the listener to be
 * told and the notification to be cancelled. The static alarm() and await() helpers, with the
 * Check interface, are shared with PinnedNotifierTest.
 */
package com.mob.pushsdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mob.MobSDK;
import com.mob.mcl.MCLSDK;
import com.mob.pushsdk.impl.PushImpl;
import com.mob.pushsdk.notify.api.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.concurrent.atomic.AtomicReference;

/** A pinned push fed through the connection after PushImpl.start() ends in NotifierFactory. */
@RunWith(RobolectricTestRunner.class)
public class PinnedPushTest {

    @Test
    public void pinnedPushIsPostedOngoingWithAlarmsAndItsCloseButtonCancelsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobSDK.init(app, "appkey");
        // Stored before start() so that the pinned path is taken for the message fed below.
        app.getSharedPreferences("push_config", Context.MODE_PRIVATE).edit()
                .putBoolean("top", true).putInt("tbStatus", 1).commit();
        final AtomicReference<Object> told = new AtomicReference<Object>();
        // The singleton notifier is the one PushImpl routes pinned pushes to, so its listener must
        // be set before the push arrives.
        NotifierFactory.getInstance(app).setListener(new ValueCallback() {
            @Override
            public void onResult(Object object) {
                told.set(object);
            }
        });
        PushImpl.getInstance().start();
        // Taken before delivery; together with the later reading it bounds when the alarms were
        // scheduled.
        long fed = System.currentTimeMillis();
        MCLSDK.deliver(101, "m1", "{\"p\":1,\"ak\":\"appkey\",\"id\":\"m1\",\"nid\":\"tag1\","
                + "\"c\":\"content text\",\"n\":{\"t\":\"Title\",\"c\":[],\"s\":0,\"w\":\"12\","
                + "\"top\":true,\"scheduleFlush\":5,\"transactionFlush\":30,\"topExpire\":2,"
                + "\"topNeedDelete\":true}}");
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(new Check() {
            public boolean ok() {
                // The "nid" value of the message becomes the notification tag.
                return shadowOf(nm).getNotification("tag1", 0) != null;
            }
        }, 250));
        Notification n = shadowOf(nm).getNotification("tag1", 0);
        int pinned = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        assertEquals(pinned, n.flags & pinned);
        assertEquals("tag1", NotifierFactory.getInstance(app).getTag());
        // Inflates the expanded RemoteViews so its views can be read and clicked like real ones.
        View view = n.bigContentView.apply(app, null);
        TextView text = (TextView) view.findViewById(id(app, "mobpush_notification_subtitle_tv"));
        assertEquals("content text", text.getText().toString());
        View close = view.findViewById(id(app, "mobpush_notification_close_iv"));
        // The message sets topNeedDelete, and the close button is expected to be visible for it.
        assertEquals(View.VISIBLE, close.getVisibility());
        // Expiry is topExpire hours (2 × 3600000 ms) and re-notify is scheduleFlush minutes (5 ×
        // 60000 ms) after the feed; subtracting each span must land between fed and now.
        long expiry = alarm(app, "action_persist_cancel", 250).triggerAtTime - 2 * 3600000L;
        long renotify = alarm(app, "action_re_notify", 1).triggerAtTime - 5 * 60000L;
        long now = System.currentTimeMillis();
        assertTrue(renotify >= fed && renotify <= now && expiry >= fed && expiry <= now);

        // The click runs the button's pending intent, whose broadcast reaches the notifier once
        // await idles the main looper.
        close.performClick();
        assertTrue(await(new Check() {
            public boolean ok() {
                return told.get() != null;
            }
        }, 250));
        assertEquals("tag1,0", told.get());
        assertNull(shadowOf(nm).getNotification("tag1", 0));
    }

    private static int id(Context c, String name) {
        // Yields 0 when no view id has this name, so findViewById would then return null.
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    /** The scheduled alarm whose broadcast has this action, polled for as await does, or null. */
    static ScheduledAlarm alarm(final Context c, final String action, int times) throws InterruptedException {
        // A one-slot array, because the anonymous Check can only write into a final local.
        final ScheduledAlarm[] found = new ScheduledAlarm[1];
        await(new Check() {
            public boolean ok() {
                for (ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
                        .getScheduledAlarms()) {
                    // Keeps the last matching alarm in list order; it is not reset between polls,
                    // which does not matter because the first match ends the polling.
                    found[0] = action.equals(shadowOf(a.operation).getSavedIntent().getAction()) ? a : found[0];
                }
                return found[0] != null;
            }
        }, times);
        return found[0];
    }

    interface Check {
        boolean ok();
    }

    /** Runs the main looper and checks, every 20 ms, at most the given number of times. */
    static boolean await(Check check, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Idling first lets queued broadcasts and handler messages run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return true;
            }
            // The pause gives work on other threads time to post to the main looper.
            Thread.sleep(20);
        }
        return false;
    }
}
