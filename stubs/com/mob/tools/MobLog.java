// Stand-in for the maker's logging tool: writes to android.util.Log.
package com.mob.tools;

import android.util.Log;

/**
 * Sends every message to Log.d under one tag, attaching a Throwable's stack trace.
 */
public class MobLog {
    private static final String TAG = "MobLog";
    private static final MobLog INSTANCE = new MobLog();

    public static MobLog getInstance() {
        return INSTANCE;
    }

    public void d(Object msg) {
        if (msg instanceof Throwable) {
            Throwable t = (Throwable) msg;
            Log.d(TAG, String.valueOf(t), t);
        } else {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
