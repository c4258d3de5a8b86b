// Stand-in for the maker's device-id library: a random id made once per process and kept in a static field.
package com.mob.guard;

import java.util.UUID;

public class MobGuard {
    private static String guardId;

    public static synchronized String getGuardId() {
        if (guardId == null) {
            guardId = UUID.randomUUID().toString();
        }
        return guardId;
    }

    /** Calls back onChanged(id before this call, which is null the first time; current id). */
    public static void getGuardId(OnIdChangeListener listener) {
        String previous;
        String current;
        synchronized (MobGuard.class) {
            previous = guardId;
            current = getGuardId();
        }
        if (listener != null) {
            listener.onChanged(previous, current);
        }
    }
}
