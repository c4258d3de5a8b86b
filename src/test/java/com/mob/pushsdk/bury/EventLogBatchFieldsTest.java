/*
 * Checks that each of 15 uploaded event-log batches carries channel "mobpush" and openPush 0 while
 * pushDisabled is set. Each round adds, settles and flushes against a local LogServer, then waits
 * for the i-th body and for MOBPUSH to be empty.
 */
package com.mob.pushsdk.bury;

import static org.junit.Assert.assertEquals;

import com.mob.tools.network.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogBatchFieldsTest {

    @Test
    public void everyBatchCarriesChannelAndOpenPush() throws Exception {
        LogServer server = LogServer.start();
        try {
            // pushDisabled is the only preference set here, and the test expects it to show as
            // openPush 0.
            LogTests.init(server.getUrl()).edit().putBoolean("pushDisabled", true).commit();
            LogTests.wifi();
            BuryReporter reporter = BuryReporter.getInstance();
            reporter.setBuryEnabled(true);
            // The fields are filled in on another thread: a batch that doesn't wait for them often
            // (not always) misses them or fails, hence 15 batches.
            for (int i = 1; i <= 15; i++) {
                reporter.addLog(1, "a");
                // The two rows are "a" and the mark row that settle adds, so both go up in the
                // next batch.
                LogTests.settle(reporter, 2);
                reporter.flush();
                JSONObject body = LogTests.awaitBody(server, i);
                LogTests.awaitRows("MOBPUSH", 0);
                assertEquals("mobpush", body.optString("channel"));
                assertEquals(0, body.optInt("openPush", -1));
            }
        } finally {
            server.stop();
        }
    }
}
