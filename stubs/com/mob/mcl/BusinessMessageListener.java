// Stand-in for the maker's push connection: receives the business messages of one type.
package com.mob.mcl;

public interface BusinessMessageListener {
    void messageReceived(int msgType, String msgId, String body);
}
