package com.mivorio.dev31753.app37828;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it leads back to the service without keeping it
 * alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Once the service is gone, get() returns null, and clients must check for it.
		serviceRef = new WeakReference<>(service);
	}
}
