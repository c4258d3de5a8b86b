package com.mob.pushsdk.bury;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mob.MobSDK;
import com.mob.tools.network.LogServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared set-up and bounded waits for the event-log tests. */
final class LogTests {

    static SharedPreferences init(String server) {
        MobSDK.init(RuntimeEnvironment.getApplication(), "appkey");
        SharedPreferences p = MobSDK.getContext().getSharedPreferences("push_config", Context.MODE_PRIVATE);
        // A null server removes the key, as putString with null does.
        p.edit().putString("server", server).commit();
        // Returned so a test can add its own keys to the same file.
        return p;
    }

    static void wifi() {
        shadowOf((ConnectivityManager) MobSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** mob_l on a connection of its own. */
    static SQLiteDatabase db() {
        // Read-only, so the tests never write to the SDK's database.
        return SQLiteDatabase.openDatabase(MobSDK.getContext().getDatabasePath("mob_l").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    /** Rows of the table in mob_l; -1 when it can't be read. */
    static int rows(String table) {
        try {
            SQLiteDatabase db = db();
            try {
                return (int) DatabaseUtils.queryNumEntries(db, table);
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // Reached while the database or the table doesn't exist yet.
            return -1;
        }
    }

    static void awaitRows(String table, int n) throws InterruptedException {
        // Polls up to 250 x 20 ms, about 5 s, before failing.
        for (int i = 0; rows(table) != n; i++) {
            assertTrue(n + " rows expected in " + table + ": " + rows(table), i < 250);
            Thread.sleep(20);
        }
    }

    /**
     * Adds a row and waits for the rows: the sender thread has then ended any upload begun before
     * and counted each earlier row.
     */
    static void settle(BuryReporter reporter, int rows) throws InterruptedException {
        // Type 9 sets this row apart from the tests' own rows; it is still uploaded like any
        // other.
        reporter.addLog(9, "mark");
        awaitRows("MOBPUSH", rows);
    }

    /** Waits for the n-th body and returns it. */
    static JSONObject awaitBody(LogServer server, int n) throws Exception {
        // Bodies are kept in arrival order, so n counts uploads since this server started.
        for (int i = 0; server.getBodies().size() < n; i++) {
            assertTrue(n + " uploads expected: " + server.getBodies().size(), i < 250);
            Thread.sleep(20);
        }
        return new JSONObject(server.getBodies().get(n - 1));
    }
}
