package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.os.Binder;

// Hands a bound client the service itself; both run in the same process.
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
