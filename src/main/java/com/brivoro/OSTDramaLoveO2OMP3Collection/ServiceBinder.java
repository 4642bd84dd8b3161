/*
 * Hands a service object to clients that bind in the same process: they cast the binder that
 * onBind returns and call getService.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.os.Binder;

/**
 * A binder that hands bound clients the service instance itself.
 *
 * @param <T> the service type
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
