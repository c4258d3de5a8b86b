/*
 * Declares the start, stop, restart and status-check contract for push.
 */
package com.mob.pushsdk.control;

import com.mob.pushsdk.MobPushCallback;

public interface PushControl {
	void start();
	void stop();
	void restart();
	//检查推送功能是否开启
	void checkStatus(final MobPushCallback<Boolean> callback);
}
