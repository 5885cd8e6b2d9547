package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. A negative time
 * shows as "0:00".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Partial seconds are dropped: 59,999 ms shows as "0:59", and 3,725,000 ms as "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // Locale.US keeps the digits ASCII whatever the device's language.
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
