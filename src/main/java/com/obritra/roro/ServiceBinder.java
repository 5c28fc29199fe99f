/*
 * Wraps a service instance in a Binder so that a client in the same process can call the service
 * directly after binding.
 */
package com.obritra.roro;

import android.os.Binder;

/**
 * Returned by onBind, so that a client bound in the same process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
