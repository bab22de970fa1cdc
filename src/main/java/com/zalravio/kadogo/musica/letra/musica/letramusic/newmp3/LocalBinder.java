/*
 * Wraps one service object, so an in-process client can cast the result of onBind and call
 * getService, as the tests do.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a client in the same process gets the service
 * itself from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
