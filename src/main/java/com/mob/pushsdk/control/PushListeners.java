/*
 * Wraps the MCL connection SDK and the guard SDK behind small listener interfaces.
 * addMessageListener registers one business listener for message types 101 and 102 that forwards
 * to a MessageListener. It also registers a TCP status listener that maps status codes and reports
 * changes to TcpStatusHandler. This happens at most once until removeMessageListener runs.
 * queryTcpStatus and fetchGuardId pass asynchronous results on to the given callbacks.
 */
package com.mob.pushsdk.control;

import android.text.TextUtils;

import com.mob.guard.MobGuard;
import com.mob.guard.OnIdChangeListener;
import com.mob.mcl.BusinessCallBack;
import com.mob.mcl.BusinessMessageListener;
import com.mob.mcl.MCLSDK;
import com.mob.mcl.MobMCL;
import com.mob.mcl.TcpStatus;
import com.mob.mcl.TcpStatusListener;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.utils.NullChecks;
import com.mob.pushsdk.core.log.ErrorLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 包装guard、mcl监听
 */
public class PushListeners {

	/**
	 * Tracks whether business listeners are registered; compare-and-set lets concurrent add or
	 * remove calls run their body only once per change of state.
	 */
	private static final AtomicBoolean listening = new AtomicBoolean(false);
	public static void addMessageListener(final MessageListener listener) {
		if (listening.compareAndSet(false, true)) {
			try {
				BusinessMessageListener businessListener = new BusinessMessageListener() {
					public void messageReceived(int msgType, String msgId, String body) {
						listener.onMessageReceived(msgType, msgId, body);
					}
				};
				MCLSDK.addBusinessMessageListener(101, businessListener);
				MCLSDK.addBusinessMessageListener(102, businessListener);
			}catch (Throwable e) {
				// A registration failure only logs code 2001; the flag stays set, so later add
				// calls do nothing until removeMessageListener resets it.
				ErrorLogger.getInstance().logCode(2001);
			}
			try {
				MobMCL.registerTcpStatusListener(new TcpStatusListener() {
					@Override
					public void onStatus(TcpStatus status) {
						if (NullChecks.isNotNull(status)) {
							ErrorLogger.getInstance().debug("TcpStatus:" + status);
							int connected;
							// Status code 21 maps to 3, code 10 to 1 and any other code to 2;
							// state 1 is only logged, never forwarded to TcpStatusHandler.
							if (21 == status.code) {
								connected = 3;
							} else if (10 == status.code) {
								connected = 1;
							} else {
								connected = 2;
							}
							if (1 != connected) {
								com.mob.pushsdk.status.TcpStatusHandler.getInstance().onStatusChanged(connected, status.toString());
							}
						} else {
							ErrorLogger.getInstance().debug("TcpStatus null");
						}
					}
				});
			} catch (Throwable t) {
				ErrorLogger.getInstance().error(t);
			}
		}
	}

	public static void removeMessageListener() {
		if (listening.compareAndSet(true, false)) {
			// Clears both business listener slots by registering null. This runs only if a
			// listener was registered, and afterwards addMessageListener can register again.
			MCLSDK.addBusinessMessageListener(101, null);
			MCLSDK.addBusinessMessageListener(102, null);
		}
	}

	public static void queryTcpStatus(final MobPushCallback<Boolean> callback) {
		MCLSDK.getTcpStatus(new BusinessCallBack<Boolean>() {
			@Override
			public void callback(Boolean aBoolean) {
				// A null callback simply discards the result.
				if(callback!=null) {
					callback.onCallback(aBoolean);
				}
			}
		});
	}


	public static void fetchGuardId(final GuardIdListener guardIdListener) {
		try{
			MobGuard.getGuardId(new OnIdChangeListener() {
				public void onChanged(String from, String to) {
					try {
						// Empty new guard ids are ignored; a non-empty one is logged with the
						// previous id and passed to the listener when one is given.
						if (TextUtils.isEmpty(to)) {
							// ignore logic
						} else {
							ErrorLogger.getInstance().debug("gi fr " + from + " c t " + to);
							if (NullChecks.isNotNull(guardIdListener)) {
								guardIdListener.onGuardId(to);
							}
						}
					} catch (Throwable t) {
						ErrorLogger.getInstance().error(t);
					}
				}
			});
		} catch (Throwable t) {
			ErrorLogger.getInstance().error(t);
		}
	}

	public interface MessageListener{
		void onMessageReceived(int msgType, String msgId, String body);
	}

	public interface GuardIdListener{
		void onGuardId(String gid);
	}
}
