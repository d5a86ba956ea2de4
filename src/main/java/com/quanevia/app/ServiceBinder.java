/*
 * Holds the service through a WeakReference, so a client keeping the binder does not keep the
 * service reachable; get() then returns null.
 */
package com.quanevia.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service itself to its clients.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
