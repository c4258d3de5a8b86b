// Stand-in for the maker's MobSDK core: holds the application context and the app key given to init.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static volatile Context context;
    private static volatile String appKey;
    private static volatile boolean forb = true;

    public static void init(Context ctx, String key) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        appKey = key;
        forb = false;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appKey;
    }

    /** True until {@link #init} has been called. */
    public static boolean isForb() {
        return forb;
    }
}
