package com.mivorio.dev31753.app37828;

/**
 * Would blink a screen's elapsed time with the task it is given; no screen starts it, so the task
 * is not kept.
 */
public final class BlinkHelper {

	public BlinkHelper(Runnable task) {
	}
}
