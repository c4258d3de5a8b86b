/*
 * Checks how one notifier pins, re-posts, collapses and cancels a notification, without the rest
 * of the push pipeline. Each test builds a fresh notifier in setUp and hands it messages through
 * post(), which waits until the notification carries the pinned flags and a re-notify alarm
 * exists. The notifier's broadcasts are then sent, or its alarms fired, and the effects are read
 * back from the shadowed notification and alarm managers. trigger() counts build() calls to tell
 * whether a broadcast caused a re-post. Alarm lookup and polling come from PinnedPushTest's static
 * helpers, which idle the main looper between checks.
 */
package com.mob.pushsdk.notification;

import static com.mob.pushsdk.notification.PinnedPushTest.alarm;
import static com.mob.pushsdk.notification.PinnedPushTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.notify.api.ValueCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the pinned notification rests on, each test on a notifier of its own. */
@RunWith(RobolectricTestRunner.class)
public class PinnedNotifierTest {

    /**
     * Both flags must be set for a notification to count as pinned; tests mask notification flags
     * with this and compare against it, so a notification keeping only one of the flags fails the
     * check.
     */
    private static final int PINNED = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    private Application app;
    private NotificationManager nm;
    private BaseNotifier notifier;
    /**
     * Rises on every build() of a builder made in post(), the notifier's own re-posts included, so
     * a difference in this count shows how many re-posts a broadcast caused.
     */
    private final AtomicInteger posts = new AtomicInteger();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobSDK.init(app, "appkey");
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new notifier per test, so listener, tag and receivers never carry over between tests.
        notifier = new NotifierFactory.OreoNotifier(app);
    }

    @Test
    public void triggerNumbersPickTheBroadcastsListenedTo() throws Exception {
        // Before any registerReceivers call, the notifier's receiver is expected to hear just
        // screen-on and user-present beyond its own actions.
        assertTriggers(Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT);
        // commit() rather than apply() so the stored list is on disk before
        // registerReceivers(null) reads it.
        app.getSharedPreferences("push_config", Context.MODE_PRIVATE).edit()
                .putString("refreshTriggers", "1,6").commit();
        // A null array makes the notifier take its trigger numbers from the stored
        // "refreshTriggers" value, here "1,6", which must yield the two power broadcasts.
        notifier.registerReceivers(null);
        assertTriggers(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED);
        // An explicit array wins over the stored list; nine numbers give nine broadcasts, and
        // assertTriggers also fails if any action is registered twice, so the earlier receiver
        // must have been replaced, not added to.
        notifier.registerReceivers(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        assertTriggers(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_SCREEN_ON,
                ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_MEDIA_MOUNTED,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
                "android.media.VOLUME_CHANGED_ACTION");
    }

    @Test
    public void triggerRepostsItAtMostOncePerTransactionFlush() throws Exception {
        post("t1", extras(5, 30, 2));
        // Sent without waiting, so this screen-on and the following user-present broadcast fall in
        // the same 30 s window that transactionFlush sets.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Together the two broadcasts must bring exactly one post: the second is swallowed because
        // the window opened by the first has not passed.
        trigger(Intent.ACTION_USER_PRESENT, true);
        // The re-posted notification must still be pinned.
        assertEquals(PINNED, shadowOf(nm).getNotification("t1", 0).flags & PINNED);
    }

    @Test
    public void negativeIntervalsFallBackToTheirDefaults() throws Exception {
        assertDefaultIntervals(extras(-1, -1, -1));
    }

    @Test
    public void missingIntervalsFallBackToTheirDefaults() throws Exception {
        assertDefaultIntervals(new Bundle());
    }

    /** After other values: re-notify in 3 min, no expiry, re-posts 10 s apart. */
    private void assertDefaultIntervals(Bundle extras) throws Exception {
        // A first message with non-default values, so the defaults are checked as replacements for
        // earlier settings and not only as initial state.
        post("a", extras(5, 0, 2));
        long before = System.currentTimeMillis();
        post("b", extras);
        // The re-notify alarm must lie 180000 ms (3 min) after some moment between the two time
        // readings around the second post.
        long at = alarm(app, "action_re_notify", 1).triggerAtTime - 180000L;
        assertTrue(at >= before && at <= System.currentTimeMillis());
        // Null means no expiry alarm is left, so the one scheduled for "a" with topExpire 2 must
        // have been dropped as well.
        assertNull(alarm(app, "action_persist_cancel", 10));
        // The first screen-on re-posts; a second one right after must not, because the default 10
        // s gap has not passed.
        trigger(Intent.ACTION_SCREEN_ON, true);
        trigger(Intent.ACTION_SCREEN_ON, false);
    }

    @Test
    public void openingItStopsItsRepostsAndTellsTheListener() throws Exception {
        final AtomicReference<Object> told = new AtomicReference<Object>();
        notifier.setListener(new ValueCallback() {
            @Override
            public void onResult(Object object) {
                told.set(object);
            }
        });
        post("t1", extras(5, 30, 2));
        // The notifier clears its tag to an empty string once it lets go of the pinned
        // notification.
        PinnedPushTest.Check forgotten = new PinnedPushTest.Check() {
            public boolean ok() {
                return "".equals(notifier.getTag());
            }
        };
        // The same intent is reused; the second putExtra replaces the "msg" extra of the first.
        Intent opened = new Intent("com.mob.push.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName());
        app.sendBroadcast(opened.putExtra("msg", message("other")));
        // An opened event for a message id other than the pinned tag must leave the tag in place
        // for about 1 s (50 polls of 20 ms).
        assertFalse(await(forgotten, 50));
        app.sendBroadcast(opened.putExtra("msg", message("t1")));
        assertTrue(await(forgotten, 250));
        // The listener receives the tag and notification id joined by a comma.
        assertEquals("t1,0", told.get());
        // A single poll is enough here because the alarm has to be gone already.
        assertNull(alarm(app, "action_re_notify", 1));
        // With the tag forgotten, screen-on no longer re-posts anything.
        trigger(Intent.ACTION_SCREEN_ON, false);
    }

    @Test
    public void secondMessageCollapsesTheFirstOrWithReplaceModeOneCancelsItAndExpiryCollapsesIt() throws Exception {
        post("a", extras(5, 30, 2));
        post("b", extras(5, 30, 2));
        // Posting "b" keeps "a" as a notification but strips its pinned flags.
        assertEquals(0, shadowOf(nm).getNotification("a", 0).flags & PINNED);
        // With replaceMode 1 stored, the next message removes the previous pinned one altogether
        // instead of unpinning it.
        app.getSharedPreferences("push_config", Context.MODE_PRIVATE).edit().putInt("replaceMode", 1).commit();
        post("c", extras(5, 30, 2));
        assertNull(shadowOf(nm).getNotification("b", 0));
        // Fires the expiry alarm by hand instead of waiting 2 h for it.
        alarm(app, "action_persist_cancel", 250).operation.send();
        assertTrue(await(new PinnedPushTest.Check() {
            public boolean ok() {
                return (shadowOf(nm).getNotification("c", 0).flags & PINNED) == 0;
            }
        }, 250));
        // An expired notification loses its expanded layout as well as its pinned flags.
        assertNull(shadowOf(nm).getNotification("c", 0).bigContentView);
    }

    private static MobPushNotifyMessage message(String id) {
        return new MobPushNotifyMessage("content " + id, null, id, System.currentTimeMillis());
    }

    /**
     * In the notifier's terms scheduleFlush is the re-notify delay in minutes and topExpire the
     * expiry in hours, as PinnedPushTest checks with 5 and 2; transactionFlush is the minimum
     * spacing of re-posts.
     */
    private static Bundle extras(long scheduleFlush, long transactionFlush, float topExpire) {
        Bundle b = new Bundle();
        b.putLong("scheduleFlush", scheduleFlush);
        b.putLong("transactionFlush", transactionFlush);
        b.putFloat("topExpire", topExpire);
        return b;
    }

    /** Hands a message over as NotificationCenter.showMessage does, on a builder counting posts; waits for its alarm. */
    private void post(final String tag, Bundle extras) throws Exception {
        extras.putSerializable("msg", message(tag));
        // Subclassing the builder lets every build() be counted, including the ones the notifier
        // makes later when it re-posts.
        Notification.Builder builder = new Notification.Builder(app, "mobpush_notify") {
            @Override
            public Notification build() {
                posts.incrementAndGet();
                return super.build();
            }
        };
        // The message tag doubles as the notification tag, and the id is always 0.
        notifier.notify(tag, 0, builder.setSmallIcon(android.R.drawable.ic_dialog_info), extras);
        assertTrue(await(new PinnedPushTest.Check() {
            public boolean ok() {
                Notification n = shadowOf(nm).getNotification(tag, 0);
                return n != null && (n.flags & PINNED) == PINNED;
            }
        }, 250));
        assertNotNull(alarm(app, "action_re_notify", 250));
    }

    /** Sends a trigger (after any already sent): it brings one more post, or none. */
    private void trigger(String action, boolean reposts) throws Exception {
        // Computed before sending: with 3 posts so far and reposts true, expected is 4; the first
        // await needs more than 3 posts and the second then checks for about 1 s that no fifth
        // post follows.
        int expected = posts.get() + (reposts ? 1 : 0);
        app.sendBroadcast(new Intent(action));
        assertTrue(await(postsAbove(expected - 1), 250));
        assertFalse(await(postsAbove(expected), 50));
    }

    private PinnedPushTest.Check postsAbove(final int count) {
        return new PinnedPushTest.Check() {
            public boolean ok() {
                return posts.get() > count;
            }
        };
    }

    /** The notifier's one receiver listens to these triggers and its own actions. */
    private void assertTriggers(String... actions) throws Exception {
        // The triggers under test plus the five actions the receiver always listens to.
        final Set<String> expected = new TreeSet<String>(Arrays.asList(actions));
        expected.addAll(Arrays.asList("action_re_notify", "action_close_notification", "action_persist_cancel",
                "com.mob.push.intent.NOTIFICATION_OPENED", "com.mob.push.intent.NOTIFICATION_DELETE"));
        final Set<String> seen = new TreeSet<String>();
        assertTrue(await(new PinnedPushTest.Check() {
            public boolean ok() {
                seen.clear();
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                    for (Iterator<String> it = w.getIntentFilter().actionsIterator(); it.hasNext(); ) {
                        // An action seen twice means two receivers hold it, which fails the check
                        // on this poll.
                        if (!seen.add(it.next())) {
                            return false;
                        }
                    }
                }
                // An exact set match, so an extra action or a missing one also fails.
                return seen.equals(expected);
            }
        }, 250));
    }
}
