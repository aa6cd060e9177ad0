package com.melrolio.HCSBBibleFreeApp;

// Stand-in: written for this project; the first commit only has its callers.

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceReference.get() can then be
 * null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
