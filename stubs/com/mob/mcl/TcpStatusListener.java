// Stand-in for the maker's push connection: told each status change.
package com.mob.mcl;

public interface TcpStatusListener {
    void onStatus(TcpStatus status);
}
