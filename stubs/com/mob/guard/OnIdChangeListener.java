// Stand-in for the maker's device-id library: told the previous and the current id.
package com.mob.guard;

public interface OnIdChangeListener {
    void onChanged(String from, String to);
}
