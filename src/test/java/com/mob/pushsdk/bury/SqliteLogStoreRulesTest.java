/*
 * Checks SqliteLogStore's rules, directly and through a SafeLogSender. A query returns at most 50
 * rows, and a delete lowers the count only by the rows actually removed. An empty delete or a null
 * insert changes nothing, and an empty table name means table "log". Rows survive an upload the
 * server cannot receive.
 */
package com.mob.pushsdk.bury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mob.MobSDK;
import com.mob.pushsdk.bury.log.LogInfo;
import com.mob.pushsdk.bury.log.LogSender;
import com.mob.pushsdk.bury.log.SafeLogSender;
import com.mob.pushsdk.bury.log.SqliteLogStore;
import com.mob.tools.network.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqliteLogStoreRulesTest {

    /** A store whose background count has begun on the empty table. */
    private static SqliteLogStore store(String table, int rows) throws InterruptedException {
        LogTests.init(null);
        SqliteLogStore store = new SqliteLogStore(table);
        // Polls for at most 250 × 20 ms; if the file never appears, the inserts run anyway.
        for (int i = 0; i < 250 && !MobSDK.getContext().getDatabasePath("mob_l").exists(); i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < rows; i++) {
            LogInfo info = new LogInfo();
            info.setInfo("r" + i);
            store.insert(info);
        }
        return store;
    }

    @Test
    public void queryReturnsAtMostFiftyRows() throws Exception {
        // 51 rows are stored and the query must stop at 50.
        assertEquals(50, store("Q", 51).query().size());
    }

    @Test
    public void deleteLowersTheCountOnlyByRowsRemoved() throws Exception {
        SqliteLogStore store = store("D", 2);
        List<LogInfo> rows = store.query();
        // Naming the same row twice removes one row, so the count must drop by 1, not 2, leaving
        // the store non-empty until the second row goes.
        store.delete(Arrays.asList(rows.get(0), rows.get(0)));
        assertFalse(store.isEmpty());
        store.delete(Arrays.asList(rows.get(1)));
        assertTrue(store.isEmpty());
    }

    @Test
    public void emptyDeleteAndNullInsertChangeNothing() throws Exception {
        SqliteLogStore store = store("E", 1);
        store.delete(new ArrayList<LogInfo>());
        store.insert(null);
        assertEquals(1, store.query().size());
    }

    @Test
    public void emptyTableNameMeansLog() throws Exception {
        // The row is written with an empty table name and then counted in table "log".
        store("", 1);
        assertEquals(1, LogTests.rows("log"));
    }

    @Test
    public void rowsStayWhenTheServerCannotBeReached() throws Exception {
        // Starting and then stopping a server gives a URL with nothing listening, so the first
        // flush cannot upload.
        LogServer down = LogServer.start();
        down.stop();
        LogTests.init(down.getUrl());
        LogSender sender = new SafeLogSender.Builder("/bury").setTableName("T").build();
        sender.setEnabled(true);
        sender.addLog(1, "a");
        sender.addLog(2, "b");
        LogTests.awaitRows("T", 2);
        sender.flush();
        // The one sender thread ends that upload before it writes this row.
        sender.addLog(3, "c");
        LogTests.awaitRows("T", 3);

        LogServer up = LogServer.start();
        try {
            // Re-running init points the server preference at the live server; the same sender's
            // flush must then send all three kept rows in one body.
            LogTests.init(up.getUrl());
            sender.flush();
            assertEquals(3, LogTests.awaitBody(up, 1).getJSONArray("msg").length());
        } finally {
            up.stop();
        }
    }
}
