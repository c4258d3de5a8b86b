/*
 * Walks BuryReporter.flush through its conditions against a local LogServer. There is no upload
 * off wifi and none while disabled on wifi. Then one upload carries the app, device and
 * stored-preference fields with all four rows. After that, the server's one-time
 * {"buryFlag":false} reply leaves later flushes sending nothing.
 */
package com.mob.pushsdk.bury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mob.MobSDK;
import com.mob.tools.network.LogServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogUploadTest {

    @Test
    public void flushUploadsOnlyWhenEnabledAndOnWifi() throws Exception {
        LogServer server = LogServer.start();
        try {
            // rid, alias and tag stored in push_config are expected back under the same keys; no
            // deviceToken is stored, so devicetoken must be absent from the body.
            LogTests.init(server.getUrl()).edit().putString("rid", "r1")
                    .putString("alias", "al").putString("tag", "tg").commit();
            BuryReporter reporter = BuryReporter.getInstance();
            reporter.addLog(1, "a");
            // The 2 rows are "a" and the mark.
            LogTests.settle(reporter, 2);
            reporter.setBuryEnabled(true);
            reporter.flush(); // not on wifi
            // Because settle waits for the sender thread, the off-wifi flush has finished before
            // the empty-bodies check.
            LogTests.settle(reporter, 3);
            assertTrue(server.getBodies().isEmpty());

            LogTests.wifi();
            // The connectivity broadcast lets the reporter notice wifi; the loop then polls its
            // wifiConnected field for at most 250 × 20 ms, about 5 s.
            MobSDK.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 250 && !reporter.wifiConnected; i++) {
                Thread.sleep(20);
            }
            reporter.setBuryEnabled(false);
            reporter.flush(); // on wifi, not enabled
            LogTests.settle(reporter, 4);
            assertTrue(server.getBodies().isEmpty());

            reporter.setBuryEnabled(true);
            server.replyBuryFlagFalseOnce();
            reporter.flush();
            JSONObject body = LogTests.awaitBody(server, 1);
            LogTests.awaitRows("MOBPUSH", 0);
            for (String key : "appname appver apppkg os sdkver brand duid guardId androidSysVersion".split(" ")) {
                assertTrue(key, body.has(key));
            }
            assertEquals("appkey", body.getString("appkey"));
            assertEquals("mobpush", body.getString("channel"));
            assertEquals("r1", body.getString("rid"));
            assertEquals(1, body.getInt("openPush"));
            assertEquals("al", body.getString("alias"));
            assertEquals("tg", body.getString("tag"));
            assertFalse(body.has("devicetoken"));
            JSONArray msg = body.getJSONArray("msg");
            // The four entries are "a" plus the three marks written by the settle calls before
            // this flush, oldest first.
            assertEquals(4, msg.length());
            assertEquals("a", new JSONObject(msg.getString(0)).getString("info"));

            // The reply {"buryFlag":false} turned uploading off.
            reporter.addLog(5, "e");
            // The successful upload emptied the table, so the 2 rows are "e" and the mark, and the
            // body count must stay at 1.
            LogTests.settle(reporter, 2);
            reporter.flush();
            LogTests.settle(reporter, 3);
            assertEquals(1, server.getBodies().size());
        } finally {
            server.stop();
        }
    }
}
