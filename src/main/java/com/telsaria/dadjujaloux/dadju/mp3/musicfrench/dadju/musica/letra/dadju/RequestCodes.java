package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each is new, so two PendingIntents that differ
 * only in their extras never replace each other.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1001, and concurrent callers never get the same one.
        return last.incrementAndGet();
    }
}
