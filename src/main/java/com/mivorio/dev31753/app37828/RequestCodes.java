package com.mivorio.dev31753.app37828;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two never share a slot.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// Atomic, so two threads never get the same code. The first code is 1, and the count
		// starts again with each process.
		return last.incrementAndGet();
	}
}
