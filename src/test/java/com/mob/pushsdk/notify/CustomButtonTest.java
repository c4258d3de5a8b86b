/*
 * Checks the button of a custom-layout push fed after PushImpl.start(). Each tap() delivers a
 * message, polls for its notification, clicks the button in the inflated content view and checks
 * that the notification is cancelled. The first message carries a "bj" address and must open it in
 * an ACTION_VIEW activity; the second has none and must start no activity. A local log server runs
 * for the duration and is stopped even when an assertion fails.
 */
package com.mob.pushsdk.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mob.MobSDK;
import com.mob.mcl.MCLSDK;
import com.mob.pushsdk.impl.PushImpl;
import com.mob.tools.network.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The custom notification's button, tapped after a push fed through PushImpl.start(). */
@RunWith(RobolectricTestRunner.class)
public class CustomButtonTest {

    private Application app;
    private NotificationManager nm;

    @Test
    public void buttonCancelsItsNotificationAndOpensItsAddress() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MobSDK.init(app, "appkey");
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LogServer server = LogServer.start();
        try {
            // The server address goes into the config before start(), and finally stops the server
            // even on failure.
            app.getSharedPreferences("push_config", 0).edit().putString("server", server.getUrl()).commit();
            PushImpl.getInstance().start();
            tap("b1", ",\"bj\":\"https://shop.example/sale?id=5\"");
            // getNextStartedActivity removes the intent it returns, so the null check after the
            // second tap concerns only that tap.
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://shop.example/sale?id=5"), opened.getData());
            tap("b2", "");
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    /** Feeds a button-style push, clicks its button and checks the notification is gone. */
    private void tap(String id, String bj) throws Exception {
        // The second argument is spliced into the button object, so an empty string gives a button
        // with no address.
        MCLSDK.deliver(101, id, "{\"ak\":\"appkey\",\"id\":\"" + id + "\",\"c\":\"c\",\"n\":{\"t\":\"T\",\"s\":4,"
                + "\"st\":{\"sn\":3,\"bc\":\"Open\"" + bj + "}}}");
        Notification n = null;
        // Polls up to 200 times 25 ms, about 5 s, because delivery posts the notification on
        // another thread.
        for (int i = 0; i < 200 && n == null; i++) {
            Thread.sleep(25);
            n = shadowOf(nm).getNotification(id, 0);
        }
        if (n == null) {
            fail("no notification " + id);
        }
        n.contentView.apply(app, null).findViewById(app.getResources()
                .getIdentifier("mobpush_notification_button", "id", app.getPackageName())).performClick();
        // Runs the broadcast sent by the click before checking that the notification is gone.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(id, 0));
    }
}
