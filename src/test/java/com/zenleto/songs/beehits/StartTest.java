/*
 * Starts the activity once through the shared driver and checks its first screen: the title, one
 * row per shipped song in playlist order, each showing its title and description, an empty track
 * title with Play shown and Pause gone, and a playlist file already written to the app's file
 * storage.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithTitleControlsAndOneRowPerShippedSong() {
        final AppDriver driver = new AppDriver();
        final Audio596992 activity = driver.start();

        assertEquals("Songs", activity.getTitle().toString());
        assertEquals(Arrays.asList(
                "First Light | A short sine chime",
                "Second Wind | A short two-tone chime",
                "Third Bell | A song served by a local media server",
                "Bee Radio | A live stream from a local server"), driver.rows());
        assertEquals("No song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.getFileStreamPath("Audio596992_playlist.json").exists());
    }
}
