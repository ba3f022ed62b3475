/*
 * A Binder that carries a service object, so an in-process client calls get after
 * onServiceConnected and then calls the service directly.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a bound client in this process gets the service
 * itself back from it.
 */
public class BinderHolder<T> extends Binder {
    private final T service;

    public BinderHolder(T service) {
        this.service = service;
    }

    public T get() {
        return (service);
    }
}
