package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test data only: the screen's track arrays as a test sets them, in place of the shipped ones,
 * for tests that need tracks listed by playlist files whose address is known only at run time.
 * Other arrays come from the resources as usual.
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {

    /**
     * Static and shared by every test and every Resources instance, so a test that calls set must
     * call clear afterwards.
     */
    private static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources resources;

    /** Each track as {file, title, type}. */
    static void set(String[]... tracks) {
        // Each column lines up by index, so track i is at index i in all four arrays. Descriptions
        // are always empty strings. For example, set({"a.wav","A","FILE"}) gives files {"a.wav"},
        // titles {"A"}, descriptions {""} and types {"FILE"}.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            columns[0][i] = tracks[i][0];
            columns[1][i] = tracks[i][1];
            columns[2][i] = "";
            columns[3][i] = tracks[i][2];
        }
        arrays.put(R.array.Audio468889_track_files, columns[0]);
        arrays.put(R.array.Audio468889_track_titles, columns[1]);
        arrays.put(R.array.Audio468889_track_descriptions, columns[2]);
        arrays.put(R.array.Audio468889_track_types, columns[3]);
    }

    // Back to the shipped arrays; the map outlives each test.
    static void clear() {
        arrays.clear();
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] array = arrays.get(id);
        // Ids not set here go to the real implementation through the reflector. A plain call would
        // come back to this shadow.
        return array != null ? array : reflector(ResourcesDirect.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        String[] getStringArray(int id);
    }
}
