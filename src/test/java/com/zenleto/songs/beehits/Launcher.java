/*
 * Starts the app through AppDriver and prints what the screen shows: the title, each list row, the
 * current song, both time labels, which of play or pause is visible and whether the seek bar is
 * enabled. It then measures, lays out and draws the window's root view at 1080 by 1920 pixels and
 * saves the picture as a PNG file.
 */
package com.zenleto.songs.beehits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a phone would, prints what its screen shows and saves a picture of it in
 * target/screen.png. Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws IOException {
        final AppDriver driver = new AppDriver();
        final Audio596992 activity = driver.start();
        System.out.println("Title: " + activity.getTitle());
        for (final String row : driver.rows()) {
            System.out.println("Row: " + row);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // Reports "pause" whenever the play button is not VISIBLE, whether it is GONE or
        // INVISIBLE.
        System.out.println("Controls: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + " button shown, seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));

        final View root = activity.getWindow().getDecorView();
        // The root view must be measured and laid out before drawing; without these calls it has
        // zero size and the bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved in target/screen.png");
    }
}
