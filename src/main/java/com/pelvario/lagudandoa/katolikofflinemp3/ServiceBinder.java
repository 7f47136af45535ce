/*
 * Hands a bound service to clients through a weak reference, so a held binder alone does not keep
 * the service reachable.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service returns from onBind; clients reach the service through it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
