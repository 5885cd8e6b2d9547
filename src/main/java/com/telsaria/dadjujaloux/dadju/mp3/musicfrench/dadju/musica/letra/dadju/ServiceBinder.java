package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive; clients read it with `get()` and check for null.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Final, so a binder always points at the one service it was created for.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
