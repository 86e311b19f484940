/*
 * Checks how the player screen uses the playlist file across its lifecycle. Starting the screen
 * shows a fresh saved file instead of expanding the shipped list, and stopping the screen writes
 * the file again. Refresh keeps its menu item's action view expanded until the expansion ends,
 * whether it succeeds or fails. A PLAY intent sent to AudioService can carry a pending load
 * intent, and the playlist that intent loads ends up both in the service and in the open list.
 */
package com.zenleto.songs.beehits;

import static com.zenleto.songs.beehits.PlaylistManagerTest.FILE;
import static com.zenleto.songs.beehits.PlaylistManagerTest.URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The screen's use of the playlist file: loaded on start, re-expanded by Refresh, and loaded by
 * another part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void startShowsAFreshSavedFileInsteadOfExpandingAndStopSavesIt() throws Exception {
        final Playlist saved = PlaylistManagerTest.shipped(driver.app);
        // Only the saved copy has this title, so seeing it on screen proves the rows came from the
        // file.
        saved.items.get(2).title = "Third Bell, saved";
        new Playlist.PlaylistLoader(saved).save(driver.app, FILE);

        driver.start();
        assertEquals("Third Bell, saved | A song served by a local media server", driver.rows().get(2));
        assertSame(Audio596992_PlaylistManager.getCurrentPlaylist(), driver.audioService.getPlaylist());

        // The file is deleted first, so its existence after stop shows that stopping wrote it
        // again.
        driver.app.deleteFile(FILE);
        driver.controller.stop();
        driver.settle();
        assertTrue(driver.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void refreshReexpandsWithItsProgressShownUntilExpandedOrError() {
        final Audio596992 activity = driver.start();
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bee");
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The action view stays expanded while the expansion runs and collapses once settle lets
        // it finish.
        assertTrue(refresh.isActionViewExpanded());
        driver.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Bee", driver.item(2).artist);

        // With no playlist in the manager's slot, the expansion ends in ERROR.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Audio596992_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(refresh.isActionViewExpanded());
        driver.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio596992_PlaylistManager.readStatus(driver.app));
    }

    @Test
    public void aPlaylistLoadedForAnotherPartsPlayReachesTheOpenList() throws Exception {
        driver.start();
        final Playlist saved = PlaylistManagerTest.shipped(driver.app);
        saved.items.get(0).title = "First Light, saved";
        new Playlist.PlaylistLoader(saved).save(driver.app, FILE);
        PlaylistManagerTest.age(driver.app, 2 * 24 * 60 * 60 * 1000L);
        driver.audioService.setPlaylist(null);

        final Intent load = Audio596992_PlaylistManager.createLoadIntent(driver.app, FILE);
        // The saved file is two days old, and the service holds no playlist. The PLAY intent
        // carries a pending intent for createLoadIntent, which accepts any age, so the saved list
        // is loaded and played from track 0.
        driver.app.startService(new Intent("com.zenleto.songs.beehits.audio.action.PLAY", null, driver.app, AudioService.class)
                .putExtra("com.zenleto.songs.beehits.extra.TRACK_INDEX", 0)
                .putExtra("com.zenleto.songs.beehits.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.zenleto.songs.beehits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(driver.app, 1, load, 0)));
        driver.settle();
        // The first " | " field of the row is its title, taken here from the loaded file.
        assertEquals("First Light, saved", AppDriver.texts(driver.row(0)).split(" \\| ")[0]);
        assertSame(driver.item(0), driver.audioService.getPlaylist().getItem(0));
    }
}
