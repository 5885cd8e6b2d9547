/*
 * Opens the screen under Robolectric through Host and checks its first state: three bundled rows
 * from Morning to Evening, no track chosen, and play shown with pause gone.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensListingTheBundledTracks() {
        Audio468889 screen = new Host().open().get();

        // The list is a framework ListView, so each child is a laid-out row, and each row here is
        // a TextView holding its title.
        ListView rows = screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Morning", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Evening", ((TextView) rows.getChildAt(2)).getText().toString());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
