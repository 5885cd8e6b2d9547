package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells how it goes through
 * local broadcasts that carry the request's extras back, so the cache can tell which request and
 * cache file each one answers. A download is written beside its target and put in its place only
 * when whole, so a cancelled or failed one leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String ACTION_CANCEL = "com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju.FileDownloader.action.CANCEL";

    // Progress is told at most this often, so a fast download does not flood the notification.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // When each URI was last cancelled: a request for it made before then is dropped or stopped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // ----------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here, on the main thread, as the worker may be busy with the very
        // download it stops.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // With no timestamp extra, the cancel takes the time it arrives and stops every
            // request for that URI made up to then.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.FROM_URI),
                    intent.getLongExtra(AudioCacheService.TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.FROM_URI));
        // A request without a timestamp counts as made at 0, so any cancel recorded for its URI
        // stops it; ">=" also stops one made in the same millisecond.
        return cancelTime != null
                && cancelTime >= request.getLongExtra(AudioCacheService.TIMESTAMP, 0);
    }

    // ----------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels still reach this queue through super.onStartCommand; there is nothing more to do
        // with them here.
        if (ACTION_CANCEL.equals(request.getAction())) return; // taken in onStartCommand

        String fromUri = request.getStringExtra(AudioCacheService.FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.TO_PATH));
        if (isCancelled(request)) {
            send(answer(AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED, request));
            return;
        }

        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        // The message sent on any error; only a refused type replaces it.
        String error = getString(R.string.unable_to_download, fromUri);
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // A page in place of the track, such as a login page, is not kept as the track.
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = getString(R.string.not_an_audio_file, fromUri);
                throw new IOException(type);
            }

            // An unknown length (-1) is sent as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            send(answer(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING, request));
            long done = 0;
            long toldAt = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // Checked between reads, so a cancel stops the download within one buffer.
                while ((count = in.read(buffer)) != -1 && !isCancelled(request)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // toldAt starts at 0, so the first chunk is always told.
                    if (now - toldAt >= PROGRESS_INTERVAL_MILLIS) {
                        toldAt = now;
                        send(answer(AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS, request)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Checked again because the loop also ends at end of stream; a cancel that lands after
            // the last read still discards the file.
            if (isCancelled(request)) {
                part.delete();
                send(answer(AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED, request));
            } else if (part.renameTo(target)) {
                send(answer(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED, request));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any failure, a failed rename included, drops the partial file.
            part.delete();
            send(answer(AudioCacheService.DOWNLOADER_BROADCAST_ERROR, request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
