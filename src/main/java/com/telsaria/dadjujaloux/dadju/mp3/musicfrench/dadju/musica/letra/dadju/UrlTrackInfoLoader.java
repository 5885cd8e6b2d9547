package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html beside the stream, into an AudioTrackInfo.
 * The page's body is one line: current listeners, status, peak listeners, maximum listeners,
 * unique listeners, bitrate and the song on air. A failed or unreadable lookup gives empty().
 */
class UrlTrackInfoLoader extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    UrlTrackInfoLoader(IAudioTrackInfoLoader listener) {
        super(listener);
    }

    @Override
    protected AudioTrackInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Connect and each read are bounded separately, at 10 s apiece.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Servers answer this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                html = Playlist.readText(in);
            } finally {
                connection.disconnect();
            }
            // Tags are stripped and the split is capped at 7, so commas in the song title stay in
            // the last field. For example, "12,1,40,100,30,128,A, B" gives the name "A, B".
            String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7 || isCancelled()) {
                return AudioTrackInfo.empty();
            }
            AudioTrackInfo info = new AudioTrackInfo();
            // A field that is not a number throws NumberFormatException, which the catch below
            // turns into empty().
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitRate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (IOException | RuntimeException e) {
            return AudioTrackInfo.empty();
        }
    }
}
