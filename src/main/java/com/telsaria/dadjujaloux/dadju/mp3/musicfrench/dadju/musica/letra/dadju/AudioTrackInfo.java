package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * What is known of a track: for a live stream, what its server reports (the song on air, whether
 * it is online, its listeners and bitrate); for a bundled or stored track, its tags.
 */
public class AudioTrackInfo {

    /**
     * One shared instance for every empty() call, so a caller that changes its fields changes them
     * for all later callers too.
     */
    private static final AudioTrackInfo EMPTY = new AudioTrackInfo();

    String name = "";
    int status;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitRate;

    String artist = "";
    String album = "";
    String year = "";

    // Nothing known; loaders hand it on when a lookup finds nothing.
    static AudioTrackInfo empty() {
        return EMPTY;
    }

    // The song on air.
    String getName() {
        return name;
    }
}
