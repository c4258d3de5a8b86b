// Stand-in for the maker's push connection: one message listener per type, and deliver() as the feed that
// the example and tests use in place of the server.
package com.mob.mcl;

import java.util.concurrent.ConcurrentHashMap;

public class MCLSDK {
    private static final ConcurrentHashMap<Integer, BusinessMessageListener> listeners =
            new ConcurrentHashMap<Integer, BusinessMessageListener>();

    /** Registers the listener for a message type; null removes it. */
    public static void addBusinessMessageListener(int type, BusinessMessageListener listener) {
        if (listener == null) {
            listeners.remove(type);
        } else {
            listeners.put(type, listener);
        }
    }

    /** Calls back true when the last status code set is 21 (connected), else false. */
    public static void getTcpStatus(BusinessCallBack<Boolean> callBack) {
        callBack.callback(MobMCL.lastCode() == 21);
    }

    /** Feed: hands a message to the listener of its type, if there is one. */
    public static void deliver(int type, String id, String body) {
        BusinessMessageListener l = listeners.get(type);
        if (l != null) {
            l.messageReceived(type, id, body);
        }
    }
}
