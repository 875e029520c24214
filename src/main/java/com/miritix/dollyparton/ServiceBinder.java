package com.miritix.dollyparton;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. The service is held weakly so that a client
 * keeping the binder does not keep the service alive.
 */
public class ServiceBinder< T > extends Binder
{
    public final WeakReference< T > serviceRef;

    public ServiceBinder(final T service)
    {
        serviceRef = new WeakReference< T >(service);
    }
}
