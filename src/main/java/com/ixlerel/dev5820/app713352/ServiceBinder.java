/*
 * A Binder for in-process clients that carries a weak reference to the service; calling get() on
 * serviceRef gives null once the service has been collected.
 */
package com.ixlerel.dev5820.app713352;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself. The reference is weak, so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
