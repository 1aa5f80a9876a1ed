/*
 * Wraps a service instance so that a client in the same process can cast the IBinder it receives
 * and call getService.
 */
package com.valbeto.kicik.sureler;

import android.os.Binder;

/**
 * Returned by a service's onBind, so a bound caller reaches the service's own methods.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
