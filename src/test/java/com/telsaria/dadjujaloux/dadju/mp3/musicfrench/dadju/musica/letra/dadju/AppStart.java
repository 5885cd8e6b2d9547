/*
 * Builds the screen through Host, which creates the services and runs queued work before
 * returning. It then reads state straight from the views: the list adapter's items for the row
 * titles, three text views for the track line, and each control button's visibility. Last, it
 * draws the window's decor view into a bitmap of its laid-out size and writes that bitmap as a
 * PNG. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: opens the audio screen as the launcher does, with only the host's part done
 * around it, prints what the screen shows and saves a picture of it as target/audio-screen.png.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // open() calls settle(), so started service intents and queued main-thread work have run
        // before anything is read.
        Audio468889 screen = new Host().open().get();

        System.out.println("Screen: " + screen.getTitle());
        ListView rows = screen.findViewById(R.id.recycler);
        // Items come from the adapter rather than from child views, so rows scrolled out of view
        // are printed too; numbering starts at 1.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            System.out.println("  row " + (i + 1) + ": "
                    + ((AudioItem) rows.getAdapter().getItem(i)).title);
        }
        System.out.println("Track: " + text(screen, R.id.track_title) + "  "
                + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        StringBuilder buttons = new StringBuilder("Buttons shown:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause,
                R.id.next, R.id.indicator_repeat}) {
            View button = screen.findViewById(id);
            // Hidden or gone buttons are left out; a visible one is printed by its resource entry
            // name, such as play or pause.
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(buttons);

        View root = screen.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this depends on the window having been
        // laid out when the screen opened.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File file = new File("target/audio-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static CharSequence text(Audio468889 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
