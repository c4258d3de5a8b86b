package com.mob.pushsdk.core.common;

import com.mob.pushsdk.core.log.ErrorLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SDK work on one shared background executor; a task's failure is logged, never thrown.
 */
public class SafeTaskRunner {

	/**
	 * A single thread, so tasks run one at a time in submit order, and a long task delays all
	 * later ones.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void submit(Runnable task) {
		// Only tasks that extend SafeRunnable have their failures caught and logged.
		executor.execute(task);
	}

	public abstract static class SafeRunnable implements Runnable {

		@Override
		public final void run() {
			try {
				safeRun();
			} catch (Throwable t) {
				ErrorLogger.getInstance().log(t);
			}
		}

		public abstract void safeRun();
	}
}
