package com.mob.pushsdk.impl;

import android.os.Message;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.control.MessageDispatcher;
import com.mob.pushsdk.control.PushControl;
import com.mob.pushsdk.control.PushListeners;

/**
 * The SDK's start: listens on the push connection and hands each message on to the app's receiver.
 */
public class PushImpl implements PushControl {

	private static PushImpl instance;
	/**
	 * volatile, so a receiver set on one thread is seen by the thread that calls handleMessage.
	 */
	private volatile MobPushCallback<Message> receiver;

	/**
	 * Synchronized, so only one instance is ever created.
	 */
	public static synchronized PushImpl getInstance() {
		if (instance == null) {
			instance = new PushImpl();
		}
		return instance;
	}

	@Override
	public void start() {
		PushListeners.addMessageListener(new PushListeners.MessageListener() {
			@Override
			public void onMessageReceived(int msgType, String msgId, String body) {
				// Every body goes to MessageDispatcher. msgType and msgId are not used here.
				MessageDispatcher.getInstance().parseMessage(body);
			}
		});
	}

	@Override
	public void stop() {
		PushListeners.removeMessageListener();
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	@Override
	public void checkStatus(MobPushCallback<Boolean> callback) {
		PushListeners.queryTcpStatus(callback);
	}

	/**
	 * The app's receiver: what 1001 is a custom message, 1002 a notification, each under "msg" in
	 * the data.
	 */
	public void setReceiver(MobPushCallback<Message> receiver) {
		this.receiver = receiver;
	}

	public void handleMessage(Message msg) {
		// Read once into a local, so a setReceiver(null) between the check and the call cannot
		// cause a NullPointerException.
		MobPushCallback<Message> r = receiver;
		if (r != null) {
			r.onCallback(msg);
		}
	}
}
