/*
 * After binding, a client reads the service through serviceReference.get() and must null-check the
 * result, because the binder does not keep the service alive.
 */
package com.caltatix.karolgsininternet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. The reference is weak, so get() may give
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
