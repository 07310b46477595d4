package com.alvifen.sihr;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
