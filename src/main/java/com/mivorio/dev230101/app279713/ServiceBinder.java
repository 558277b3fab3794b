/*
 * Binder handed to clients in the same process. serviceReference.get() yields the service, or null
 * once the service has been collected, so callers must check the result.
 */
package com.mivorio.dev230101.app279713;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients in the same process reach the service through it. The weak
 * reference lets the service be collected once it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
