package com.lanvenia.lagubrunomarsoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; held weakly so a client never keeps it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check it.
        serviceRef = new WeakReference<>(service);
    }
}
