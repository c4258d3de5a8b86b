package com.mob.pushsdk.status;

import com.mob.pushsdk.bury.BuryReporter;

/**
 * Keeps the push connection's state (2 not connected, 3 connected) and logs each change.
 */
public class TcpStatusHandler {

	private static final TcpStatusHandler instance = new TcpStatusHandler();
	/**
	 * Volatile, so a read on any thread sees the last state written.
	 */
	private volatile int state;

	public static TcpStatusHandler getInstance() {
		return instance;
	}

	public void onStatusChanged(int state, String detail) {
		this.state = state;
		BuryReporter.getInstance().addLog(1, "tcp:" + state);
	}
}
