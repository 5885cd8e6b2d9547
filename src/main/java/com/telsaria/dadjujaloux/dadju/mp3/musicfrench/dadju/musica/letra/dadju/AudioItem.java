package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its url is a path under the playlist's asset folder for a bundled
 * track, a path on the device for a stored one, or a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry of a screen's track_types array holds: a track (bundled, stored or on the
     * web), a live stream, or a playlist file that lists further tracks.
     */
    public enum Type {
        FILE,
        STREAM,
        M3U,
        PLS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isPlaylist() {
            return this == M3U || this == PLS;
        }
    }

    /**
     * Shared. Its fields are public, so a change made through one empty() result shows in all of
     * them.
     */
    private static final AudioItem EMPTY = new AudioItem("", Type.FILE, "", "");

    public String url;
    public Type type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, Type type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    // ----------------------------------------------------------
    // An item that matches no track.
    public static AudioItem empty() {
        return EMPTY;
    }

    // ----------------------------------------------------------
    public boolean isRemote() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    // ----------------------------------------------------------
    // A bundled track: a relative path, under the playlist's asset folder.
    public boolean isAsset() {
        return !isRemote() && !url.startsWith("/") && !url.startsWith("file:");
    }

    // ----------------------------------------------------------
    // Only a track on the web can be downloaded; a live stream never ends, so it can't.
    public boolean isDownloadable() {
        return isRemote() && type == Type.FILE;
    }

    // ----------------------------------------------------------
    // A web address means something to whoever gets the share; a path inside the app doesn't.
    public boolean shouldShareUrl() {
        return isRemote();
    }

    // ----------------------------------------------------------
    // The same track: the same address under the same title.
    public boolean matches(AudioItem other) {
        // Null-safe on both fields, so two null urls count as equal. A retitled track at the same
        // address counts as a different track.
        return other != null && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    // ----------------------------------------------------------
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; null and an item are not.
        return a == null ? b == null : a.matches(b);
    }

    // ----------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR must read the fields back in exactly this order.
        out.writeString(url);
        // Written by name and read back with valueOf, so it must be the name of one of Type's
        // constants.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
