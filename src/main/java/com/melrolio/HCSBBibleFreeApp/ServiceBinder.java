package com.melrolio.HCSBBibleFreeApp;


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
