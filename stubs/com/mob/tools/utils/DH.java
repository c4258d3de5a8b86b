// Stand-in for the maker's device-info helper: answers network type, app label, ApplicationInfo and a few
// synchronous facts at once from the platform APIs.
package com.mob.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * requester() returns a builder whose getters only queue named requests. request() runs the queue
 * in order on the calling thread, appends each answer to a DHResponse list per kind, then calls
 * the responder once before returning. Repeated requests of one kind are read back by index
 * through the int[] argument, while getNetworkType() and getAppName() on the response always read
 * the first. SyncMtd reads the package from MobSDK.getContext() and device facts from Build.
 */
public class DH {

    public static DHRequester requester(Context context) {
        return new DHRequester(context);
    }

    public interface DHResponder {
        void onResponse(DHResponse response);
    }

    /** Collects the wanted answers; request() computes them in order and calls the responder at once. */
    public static class DHRequester {
        private final Context context;
        private final List<Object[]> wanted = new ArrayList<Object[]>();

        DHRequester(Context context) {
            this.context = context;
        }

        public DHRequester getNetworkType() {
            wanted.add(new Object[]{"getNetworkType"});
            return this;
        }

        /** The stand-in never caches, so force changes nothing. */
        public DHRequester getNetworkTypeForce(boolean force) {
            wanted.add(new Object[]{"getNetworkTypeForce"});
            return this;
        }

        public DHRequester getAppName() {
            wanted.add(new Object[]{"getAppName"});
            return this;
        }

        public DHRequester getAInfoForPkg(String pkg, int flags) {
            wanted.add(new Object[]{"getAInfoForPkg", pkg, flags});
            return this;
        }

        public void request(DHResponder responder) {
            DHResponse res = new DHResponse();
            for (Object[] w : wanted) {
                String kind = (String) w[0];
                Object value;
                if ("getAppName".equals(kind)) {
                    value = appName();
                } else if ("getAInfoForPkg".equals(kind)) {
                    value = appInfo((String) w[1], (Integer) w[2]);
                } else {
                    value = networkType();
                }
                res.add(kind, value);
            }
            responder.onResponse(res);
        }

        private String networkType() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return "none";
            }
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            return String.valueOf(ni.getTypeName()).toLowerCase(Locale.ROOT);
        }

        private String appName() {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
        }

        private ApplicationInfo appInfo(String pkg, int flags) {
            try {
                return context.getPackageManager().getApplicationInfo(pkg, flags);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /** Answers by kind; the int[] argument picks among repeated requests of one kind (0 when null or empty). */
    public static class DHResponse {
        private final HashMap<String, List<Object>> answers = new HashMap<String, List<Object>>();

        void add(String kind, Object value) {
            List<Object> list = answers.get(kind);
            if (list == null) {
                list = new ArrayList<Object>();
                answers.put(kind, list);
            }
            list.add(value);
        }

        private Object get(String kind, int[] which) {
            List<Object> list = answers.get(kind);
            int i = which == null || which.length == 0 ? 0 : which[0];
            return list == null || i < 0 || i >= list.size() ? null : list.get(i);
        }

        public String getNetworkType() {
            return (String) get("getNetworkType", null);
        }

        public String getNetworkTypeForce(int[] which) {
            return (String) get("getNetworkTypeForce", which);
        }

        public String getAppName() {
            return (String) get("getAppName", null);
        }

        public ApplicationInfo getAInfoForPkg(int[] which) {
            return (ApplicationInfo) get("getAInfoForPkg", which);
        }
    }

    public static class SyncMtd {
        public static String getPackageName() {
            return MobSDK.getContext().getPackageName();
        }

        public static String getAppVersionName() {
            Context context = MobSDK.getContext();
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        public static String getBrand() {
            return Build.BRAND;
        }

        public static int getOSVersionInt() {
            return Build.VERSION.SDK_INT;
        }
    }
}
