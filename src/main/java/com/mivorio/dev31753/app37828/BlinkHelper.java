package com.mivorio.dev31753.app37828;

/**
 * Holds the task that blinks a screen's elapsed time; no screen starts it.
 */
public final class BlinkHelper {

	private final Runnable task;

	public BlinkHelper(Runnable task) {
		this.task = task;
	}
}
