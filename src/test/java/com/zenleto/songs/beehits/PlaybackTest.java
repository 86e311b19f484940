/*
 * Drives the player screen the way a user would, through row taps, button clicks, options menu
 * items, context menu choices and advancing the main looper clock. It then checks the playing
 * song, the player state and the screen labels against each other. Each helper performs one action
 * and then calls driver.settle() before any assertion runs. AudioService is reached through the
 * driver, so a test can check the service directly and can also change its playlist behind the
 * screen's back.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playback as a user drives it: the rows and controls of Audio596992 through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A new driver, activity and service are created before each test, so no playback state
     * carries over from one test to the next.
     */
    private AppDriver driver;
    private Audio596992 activity;
    private AudioService service;

    @Before
    public void start() {
        driver = new AppDriver();
        activity = driver.start();
        service = driver.audioService;
    }

    @Test
    public void tappingARowPlaysThatSongAndTheControlsFollowIt() {
        // Every data source reports a 3000 ms duration and no preparation delay, which the total
        // time label shows as "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(1);

        assertEquals("Second Wind", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Second Wind", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // A row reads as title, description and playback status, separated by " | ".
        assertEquals("Second Wind | A short two-tone chime | Playing", driver.rows().get(1));
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        // After 2000 ms of playback the seek bar must be within 100 ms of 2000, so its progress is
        // measured in milliseconds.
        assertEquals(2000, seekBar().getProgress(), 100);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheSong() {
        tap(0);
        idle(300);
        click(R.id.pause);
        final int position = service.getCurrentPosition();

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("First Light | A short sine chime | Paused", driver.rows().get(0));
        // The paused time label blinks: it is hidden after 500 ms and shown again after another
        // 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position, within 50 ms, instead of starting the song
        // again.
        assertEquals(position, service.getCurrentPosition(), 50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRow() {
        tap(0);
        click(R.id.pause);
        tap(1);

        assertEquals("Second Wind", service.getCurrentItem().title);
        assertEquals("Second Wind", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousAndNextPlayTheSongBeforeAndAfter() {
        tap(1);
        click(R.id.next);
        assertEquals("Third Bell", service.getCurrentItem().title);
        assertEquals("Third Bell", text(R.id.track_title));

        click(R.id.prev);
        click(R.id.prev);
        assertEquals("First Light", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousAndNextMoveTheSelectionWhileTheServicePlaysAnotherList() {
        // The service plays a one-song list that the screen does not show, and it stays stopped.
        // Next and previous then only move the screen's own selection, as the row statuses show.
        final Playlist other = new Playlist();
        other.id = "other";
        other.items = new ArrayList<>(Arrays.asList(new AudioItem("Elsewhere", "elsewhere.ogg", "", AudioItem.TrackType.ASSET)));
        service.setPlaylist(other);

        click(R.id.next);
        click(R.id.next);
        assertEquals("Second Wind | A short two-tone chime | Stopped", driver.rows().get(1));
        click(R.id.prev);
        assertEquals("First Light | A short sine chime | Stopped", driver.rows().get(0));
        assertEquals(other, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void theSeekBarMovesThePlayer() {
        tap(0);
        // Calls the listener directly with fromUser true, the same call a finger drag on the seek
        // bar would make.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 600, true);
        driver.settle();

        assertEquals(600, service.getCurrentPosition(), 20);
        assertEquals(600, seekBar().getProgress());
    }

    @Test
    public void stopInTheMenuStopsPlaying() {
        tap(0);
        menu(R.id.stop);

        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("First Light | A short sine chime | Stopped", driver.rows().get(0));
    }

    @Test
    public void shuffleIsToggledByTheButtonAndSetByTheMenu() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The choice is saved in the shared preferences under PLAYLIST_MODE as the enum name.
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The menu item sets shuffle on outright, whatever the current mode is.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void repeatIsCycledByTheButtonAndSetByTheMenu() {
        // From the starting mode, three clicks go through one track, then all tracks, then off.
        // Each step shows its own toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The button's icon follows the mode; for one track it is the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", preference("REPEAT_MODE"));

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareInTheMenuSendsTheSongPlayingOrTheListsTitle() {
        menu(R.id.share);
        // With no song playing, the shared text names the list's title instead of a song.
        assertEquals("Listening to Songs", sharedText());

        tap(0);
        menu(R.id.share);
        assertEquals("Listening to First Light", sharedText());
    }

    @Test
    public void shareInARowsContextMenuSendsThatSong() {
        driver.choose(1, "Share");

        assertEquals("Listening to Second Wind", sharedText());
    }

    @Test
    public void playsPausesAndStopsARowFromTheContextMenu() {
        // Pause is offered only on the row that is playing: row 0 does not offer it before
        // playing, and row 1 does not offer it while row 0 plays.
        assertFalse(driver.contextMenu(0).contains("Pause"));
        driver.choose(0, "Play");
        driver.settle();
        assertTrue(service.isPlaying());
        assertFalse(driver.contextMenu(1).contains("Pause"));
        driver.choose(0, "Pause");
        driver.settle();
        assertTrue(service.isPaused());
        driver.choose(0, "Stop");
        driver.settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        menu(R.id.goto_current_track);

        assertEquals("No song is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatFollowsTheLastSongFollowsTheRepeatMode() {
        menu(R.id.repeat_mode_off);
        // Row 3 is the last of the four songs. With repeat off, its end leaves the player stopped.
        tap(3);
        idle(1000);
        assertTrue(service.isStopped());

        // With repeat single the last song starts again after it ends. Switching to repeat all
        // while it plays sends its end to the first row.
        menu(R.id.repeat_mode_single);
        tap(3);
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals("Bee Radio", service.getCurrentItem().title);

        menu(R.id.repeat_mode_all);
        idle(1000);
        assertEquals("First Light", service.getCurrentItem().title);
    }

    @Test
    public void shuffledSongsFollowTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        final ArrayList<Integer> order = service.getPlaylist().shuffleOrder;
        // The shuffle order is a permutation of the four row indexes. It is sorted on a copy, so
        // the service's own list keeps its order.
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted(order));

        tap(order.get(0));
        // When a song ends, the next entry in the shuffle order plays, not the next row. The next
        // button then moves on to order[2].
        idle(1000);
        assertEquals(service.getPlaylist().getItem(order.get(1)), service.getCurrentItem());
        click(R.id.next);
        assertEquals(service.getPlaylist().getItem(order.get(2)), service.getCurrentItem());
    }

    @Test
    public void previousAtTheFirstSongReplaysItOrWrapsUnderRepeatAll() {
        tap(0);
        idle(300);
        // Pressed 300 ms into the first song, previous restarts that song instead of moving back,
        // as the position below 300 shows.
        click(R.id.prev);
        assertEquals("First Light", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 300);

        menu(R.id.repeat_mode_all);
        // Under repeat all, previous on the first song wraps around to the last one.
        click(R.id.prev);
        assertEquals("Bee Radio", service.getCurrentItem().title);
    }

    @Test
    public void anUnplayableSongBroadcastsAnError() {
        // A file that cannot be opened stops the player at once, and the title label shows an
        // error that starts with the song's name.
        driver.item(0).uri = "missing.ogg";
        tap(0);
        assertTrue(service.isStopped());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play First Light ("));

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // MEDIA_ERROR_UNKNOWN is 1. An error scheduled 100 ms into playback is shown as
            // "(error 1, 0)", its code followed by its extra.
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(1);
        idle(100);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Second Wind (error 1, 0)", text(R.id.track_title));
    }

    private void tap(final int row) {
        driver.row(row).performClick();
        driver.settle();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        driver.settle();
    }

    private void menu(final int id) {
        shadowOf(activity).clickMenuItem(id);
        driver.settle();
    }

    private void idle(final long millis) {
        // Advances the main looper's clock by the given time, which runs every callback due in
        // that span, such as progress ticks, blinking and the end of a song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        driver.settle();
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private String preference(final String key) {
        // Reads the preferences file named after AudioActivity in mode 0, which is MODE_PRIVATE.
        // Returns null when the key was never written.
        return activity.getSharedPreferences("com.zenleto.songs.beehits.AudioActivity", 0).getString(key, null);
    }

    private String sharedText() {
        // Takes the next started activity off the shadow's queue, so each call checks a new share
        // intent.
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static ArrayList<Integer> sorted(final ArrayList<Integer> list) {
        final ArrayList<Integer> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
