// Stand-in for the maker's push connection: a one-value answer.
package com.mob.mcl;

public interface BusinessCallBack<T> {
    void callback(T value);
}
