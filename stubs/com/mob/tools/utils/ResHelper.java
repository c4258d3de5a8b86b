// Stand-in for the maker's resource and cast helper: casts with defaults, resource ids by name, dp to px.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

    @SuppressWarnings("unchecked")
    public static <T> T forceCast(Object obj) {
        return (T) obj;
    }

    /** Null gives def; a Number with a Number def is converted to def's type; anything else is cast as it is. */
    @SuppressWarnings("unchecked")
    public static <T> T forceCast(Object obj, T def) {
        if (obj == null) {
            return def;
        }
        if (def instanceof Number && obj instanceof Number) {
            Number n = (Number) obj;
            Object r;
            if (def instanceof Integer) {
                r = n.intValue();
            } else if (def instanceof Long) {
                r = n.longValue();
            } else if (def instanceof Float) {
                r = n.floatValue();
            } else if (def instanceof Double) {
                r = n.doubleValue();
            } else if (def instanceof Short) {
                r = n.shortValue();
            } else if (def instanceof Byte) {
                r = n.byteValue();
            } else {
                r = obj;
            }
            return (T) r;
        }
        return (T) obj;
    }

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dipToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getRawRes(Context context, String name) {
        return getResId(context, "raw", name);
    }

    public static int getBitmapRes(Context context, String name) {
        return getResId(context, "drawable", name);
    }
}
