// Stand-in for the maker's push connection: a connection status code (21 means connected).
package com.mob.mcl;

public class TcpStatus {
    public int code;

    public TcpStatus(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "TcpStatus{code=" + code + "}";
    }
}
