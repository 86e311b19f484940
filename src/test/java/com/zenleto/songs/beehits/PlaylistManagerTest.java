/*
 * Tests each action of Audio596992_PlaylistManager by starting the service with an action intent,
 * just as the system would. A local broadcast receiver records every broadcast in order into
 * heard, so each test checks the sequence of outcomes and then the saved file, the stored status
 * and the playlist AudioService holds. The static helpers shipped and age are shared with
 * PlaylistScreenTest, which builds and saves playlists the same way.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio596992_PlaylistManager's actions, each sent to the service as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio596992_playlist.json";
    static final String URL = "http://localhost:8000/third_bell.ogg";
    private static final String ACTION = "com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.";
    private static final String BROADCAST = "com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.zenleto.songs.beehits.PlaylistManager.extra.";
    /**
     * 86,400,000 ms, one day. It is passed as the maximum age, so a file aged two days counts as
     * stale.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final AppDriver driver = new AppDriver();
    private final Application app = driver.app;
    /**
     * Filled by the receiver with one entry per broadcast, for example "PLAYLIST_NOT_LOADED
     * NOT_FOUND".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        for (final String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Removes the broadcast prefix from the action and appends the STATUS extra when
                // one is present.
                heard.add(intent.getAction().substring(BROADCAST.length()) + ((status != null) ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        // SAVE writes whatever playlist is in the manager's static slot. Setting it to null below
        // gives ERROR with ERROR_SAVING instead.
        Audio596992_PlaylistManager.setCurrentPlaylist(shipped(app));
        run(intent("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, Audio596992_PlaylistManager.readStatus(app));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(shipped(app).items, new Playlist(loader, app).items);

        Audio596992_PlaylistManager.setCurrentPlaylist(null);
        run(intent("SAVE"));
        assertEquals("ERROR ERROR_SAVING", heard.get(1));
    }

    @Test
    public void loadBringsASavedPlaylistBackAndHandsItToTheService() throws Exception {
        // The saved copy differs from the one the service holds in one artist and in its current
        // index. That way, the assertions show the loaded list came from the file and not from the
        // service.
        final Playlist saved = shipped(app);
        saved.items.get(2).artist = "Bee";
        saved.setCurrentIndex(2);
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        driver.audioService.setPlaylist(shipped(app));

        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        assertEquals(PlaylistStatus.FRESH, Audio596992_PlaylistManager.readStatus(app));
        final Playlist loaded = Audio596992_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        // After loading, the service holds the very same object as the manager, not an equal copy.
        assertSame(loaded, driver.audioService.getPlaylist());
    }

    @Test
    public void loadOfAMissingStaleOrBrokenFileIsNotLoadedUnlessAnyAgeIsAccepted() throws Exception {
        // The file is missing, then two days old against a one-day limit, then loaded through
        // createLoadIntent, which accepts any age, then broken JSON. These four steps give the
        // four broadcasts asserted below.
        run(intent("LOAD"));
        new Playlist.PlaylistLoader(shipped(app)).save(app, FILE);
        age(app, 2 * DAY);
        run(intent("LOAD"));
        run(Audio596992_PlaylistManager.createLoadIntent(app, FILE));
        Files.write(app.getFileStreamPath(FILE).toPath(), "{".getBytes(StandardCharsets.UTF_8));
        run(intent("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
    }

    @Test
    public void expandReadsTheUrlTagsHandsTheListToTheServiceAndSaves() throws Exception {
        // Metadata is registered only for the third track's stream. The fourth item therefore gets
        // no artist, and its artist stays null.
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bee");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hive");
        ShadowMediaMetadataRetriever.addMetadata(URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        driver.audioService.setPlaylist(shipped(app));
        final Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = "Audio596992/playlist_0";
        // The manager starts with an empty template that has only the path set. EXPAND fills in
        // the tracks from the four resource arrays named in the extras.
        Audio596992_PlaylistManager.setCurrentPlaylist(template.build());

        run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596992_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596992_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596992_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596992_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING set, the expand broadcast is followed by a save broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        final Playlist expanded = Audio596992_PlaylistManager.getCurrentPlaylist();
        final AudioItem third = expanded.items.get(2);
        assertEquals(Arrays.asList("Bee", "Hive", "2024"), Arrays.asList(third.artist, third.album, third.year));
        assertNull(expanded.items.get(3).artist);
        assertSame(expanded, driver.audioService.getPlaylist());
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpandQueuedBehindIt() throws Exception {
        final Playlist playing = shipped(app);
        driver.audioService.setPlaylist(playing);
        Audio596992_PlaylistManager.setCurrentPlaylist(shipped(app));
        final File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // A named pipe keeps the load blocked while it opens the file until a writer opens the
        // other end. This needs the mkfifo command on the host, and the test fails if it exits
        // with anything but 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        deliver(Audio596992_PlaylistManager.createLoadIntent(app, FILE));
        // Opening the pipe waits until the load has opened it for reading.
        try (OutputStream out = new FileOutputStream(pipe)) {
            // EXPAND is queued behind the blocked load. CANCEL is delivered before any data
            // reaches the pipe.
            deliver(intent("EXPAND"));
            deliver(intent("CANCEL"));
            // The timestamp is current, so the load cannot fail for being stale. The cancel alone
            // explains what is heard.
            out.write(shipped(app).toJson().put("timestamp", System.currentTimeMillis()).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        driver.settle();
        // Both the running load and the queued expand report being cancelled, and the service
        // keeps its original playlist.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
        assertSame(playing, driver.audioService.getPlaylist());
    }

    /**
     * The shipped list as the activity builds it.
     */
    static Playlist shipped(final Context context) {
        // Uses the same path and the same four resource arrays as the activity.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Audio596992/playlist_0";
        builder.setTracks(context.getResources().getStringArray(R.array.Audio596992_track_files),
                context.getResources().getStringArray(R.array.Audio596992_track_titles),
                context.getResources().getStringArray(R.array.Audio596992_track_descriptions),
                context.getResources().getStringArray(R.array.Audio596992_track_types));
        return builder.build();
    }

    /**
     * Makes the saved file look saved the given time ago.
     */
    static void age(final Context context, final long millis) throws Exception {
        final File file = context.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewrites only the timestamp field, setting it to the current time minus the given age,
        // and leaves the rest of the file as it is.
        json.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(final String action) {
        // Every action sent through this helper carries the test's file name and a one-day maximum
        // age.
        return new Intent(ACTION + action, null, app, Audio596992_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private void run(final Intent intent) {
        app.startService(intent);
        driver.settle();
    }

    /**
     * Hands one started intent to its service, leaving its worker running.
     */
    private void deliver(final Intent intent) {
        // Under Robolectric, startService only records the intent. It is taken off the queue here
        // and passed straight to the service the driver holds, with flags 0 and start id 1.
        app.startService(intent);
        final Intent next = shadowOf(app).getNextStartedService();
        driver.service(next.getComponent().getClassName()).onStartCommand(next, 0, 1);
    }
}
