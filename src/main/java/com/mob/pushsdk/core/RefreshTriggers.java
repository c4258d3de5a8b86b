package com.mob.pushsdk.core;

/**
 * Trigger numbers that re-post the pinned notification when no setting names any.
 */
public class RefreshTriggers {
	/** Screen on and user present. */
	public static final int[] DEFAULT_IDS = {2, 5};
}
