/*
 * Checks the header fields of an uploaded event-log batch. A stored channelUser "MyChan" comes out
 * lower-cased as "mychan", notifications switched off through the Robolectric shadow give openPush
 * 0, and the stored deviceToken is sent as devicetoken.
 */
package com.mob.pushsdk.bury;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.mob.MobSDK;
import com.mob.tools.network.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogChannelTest {

    @Test
    public void lowerCasedChannelUserAndOpenPushZeroWhenNotificationsOff() throws Exception {
        LogServer server = LogServer.start();
        try {
            LogTests.init(server.getUrl()).edit().putString("channelUser", "MyChan")
                    .putString("deviceToken", "tok").commit();
            // The openPush 0 assertion rests on notifications being off in the NotificationManager
            // shadow before the first flush.
            shadowOf((NotificationManager) MobSDK.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .setNotificationsEnabled(false);
            LogTests.wifi();
            BuryReporter reporter = BuryReporter.getInstance();
            reporter.setBuryEnabled(true);
            reporter.addLog(1, "a");
            // Waits for the rows "a" and the mark, so the flush sends them together.
            LogTests.settle(reporter, 2);
            reporter.flush();

            JSONObject body = LogTests.awaitBody(server, 1);
            assertEquals("mychan", body.getString("channel"));
            assertEquals(0, body.getInt("openPush"));
            assertEquals("tok", body.getString("devicetoken"));
        } finally {
            server.stop();
        }
    }
}
