// Stand-in for the maker's push connection: keeps the status code, and setTcpStatus() as the feed that
// the example and tests use in place of the connection.
package com.mob.mcl;

public class MobMCL {
    private static volatile TcpStatusListener statusListener;
    private static volatile int code = -1;

    public static void registerTcpStatusListener(TcpStatusListener listener) {
        statusListener = listener;
    }

    /** Feed: keeps the code and tells the registered status listener. */
    public static void setTcpStatus(int newCode) {
        code = newCode;
        TcpStatusListener l = statusListener;
        if (l != null) {
            l.onStatus(new TcpStatus(newCode));
        }
    }

    static int lastCode() {
        return code;
    }
}
