/*
 * Hands one result of type T back to the caller's code.
 */
package com.mob.pushsdk;

public interface MobPushCallback<T> {
	void onCallback(T data);
}
