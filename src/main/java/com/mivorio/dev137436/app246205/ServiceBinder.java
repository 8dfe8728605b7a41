/*
 * Wraps the service in a WeakReference, which bound clients read through serviceReference.get();
 * that call gives null once the service has been collected.
 */
package com.mivorio.dev137436.app246205;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
