/*
 * Receives one untyped result value, which the caller must cast.
 */
package com.mob.pushsdk.notify.api;

/**
 * 值回调
 */
public interface ValueCallback {
	void onResult(Object object);
}
