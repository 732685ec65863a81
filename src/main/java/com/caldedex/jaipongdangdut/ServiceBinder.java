package com.caldedex.jaipongdangdut;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a client takes the service from it.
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
