/*
 * Checks that BuryReporter.addLog writes one row to the MOBPUSH table of the mob_l database. The
 * row holds the time as "yyyy-MM-dd HH:mm:ss" text, the given type and the info string unchanged.
 */
package com.mob.pushsdk.bury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogStoreTest {

    @Test
    public void addLogWritesARowToMobpushInMobL() throws Exception {
        LogTests.init(null);
        BuryReporter.getInstance().addLog(7, "tcp:21");
        LogTests.awaitRows("MOBPUSH", 1);

        SQLiteDatabase db = LogTests.db();
        // LogTests.db opens a read-only connection of its own, which this test closes after
        // reading.
        Cursor c = db.rawQuery("select time, type, info from MOBPUSH", null);
        c.moveToFirst();
        assertTrue(c.getString(0), c.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(7, c.getInt(1));
        assertEquals("tcp:21", c.getString(2));
        c.close();
        db.close();
    }
}
