/*
 * Checks BuryReporter's upload timer, with uploading enabled and wifi on. Stored rows go up
 * without a flush between 5 and 29 seconds of main-looper time. This happens once from the timer
 * started with the reporter, and again after a flush that could not upload restarts the timer.
 */
package com.mob.pushsdk.bury;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mob.tools.network.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventLogTimerTest {

    private LogServer server;
    private BuryReporter reporter;

    @Test
    public void timerUploadsRowsAfterFiveToTwentyNineSeconds() throws Exception {
        server = LogServer.start();
        try {
            LogTests.init(server.getUrl());
            LogTests.wifi();
            reporter = BuryReporter.getInstance();
            reporter.setBuryEnabled(true);
            // One mark row is stored; the helper's settle adds a second, so the timed upload must
            // carry 2 entries.
            LogTests.settle(reporter, 1);
            uploadAfterFiveToTwentyNineSeconds(1); // timer started with the reporter

            // The first upload emptied MOBPUSH, so this mark is again the only row before the
            // helper adds one.
            LogTests.settle(reporter, 1);
            // A flush that can't upload (disabled) restarts the timer at the filter's interval.
            reporter.setBuryEnabled(false);
            reporter.flush();
            reporter.setBuryEnabled(true);
            uploadAfterFiveToTwentyNineSeconds(2);
        } finally {
            server.stop();
        }
    }

    /** One row is stored; the timer may not upload within 4999 ms, and must by 29 s. */
    private void uploadAfterFiveToTwentyNineSeconds(int upload) throws Exception {
        // After 4999 ms no new body may exist, so the count is still upload - 1. The further 24001
        // ms brings the total to 29000 ms, by which the two rows must be sent and MOBPUSH emptied.
        shadowOf(Looper.getMainLooper()).idleFor(4999, TimeUnit.MILLISECONDS);
        LogTests.settle(reporter, 2);
        assertEquals(upload - 1, server.getBodies().size());
        shadowOf(Looper.getMainLooper()).idleFor(24001, TimeUnit.MILLISECONDS);
        assertEquals(2, LogTests.awaitBody(server, upload).getJSONArray("msg").length());
        LogTests.awaitRows("MOBPUSH", 0);
    }
}
