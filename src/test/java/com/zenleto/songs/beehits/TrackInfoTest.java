/*
 * Robolectric tests of the Track info entry, comparing the info dialog's texts with song data the
 * test supplies. Asset and URL songs get tags planted in Robolectric's metadata retriever, and the
 * stream row gets a statistics page from a loopback HTTP server. The server's handler waits on the
 * answer latch: showInfo opens the latch first, the cancel test keeps it shut until the progress
 * is cancelled, and stopServer opens it so no handler thread stays blocked. requests counts page
 * fetches, so a test can check that a bad page is asked for only once. The rotation tests recreate
 * the activity through the driver's controller.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ScrollView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppDriver driver = new AppDriver();
    private final Audio596992 activity = driver.start();
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetSongShowsItsTags() throws Exception {
        tagAsset("first_light.ogg");

        assertEquals("First Light | Artist | The Bees | Album | Hive | Year | 2024 | Description | A short sine chime",
                showInfo(0));
    }

    @Test
    public void urlSongShowsItsTags() throws Exception {
        final String uri = driver.item(2).uri;
        // The tags are keyed by the song's URL string; no album tag is given, so the expected text
        // has no Album line.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        assertEquals("Third Bell | Artist | Bell Ringers | Year | 1999 | Description | A song served by a local media server",
                showInfo(2));
    }

    @Test
    public void streamShowsItsStatistics() throws Exception {
        // Only /7.html is served, so a successful lookup shows the page is fetched from the
        // stream's server at /7.html rather than at /stream.
        driver.item(3).uri = serve("<html><body>12,1,30,100,9,128,Buzz, Buzz</body></html>") + "/stream";

        // The page's fields map in order: 12 listeners, status 1 shown as online, peak 30, max
        // 100, 9 unique, bitrate 128, then the title, which keeps its own comma.
        assertEquals("Bee Radio\n\nBuzz, Buzz | Stream | Status: online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps"
                + " | Description | A live stream from a local server", showInfo(3));
    }

    @Test
    public void missingAssetShowsTheItemsOwnTitleAndDescription() {
        // No asset has this name, so the dialog falls back to the item's own title and
        // description.
        driver.item(0).uri = "missing.ogg";

        assertEquals("First Light | Description | A short sine chime", showInfo(0));
    }

    @Test
    public void badStatisticsPageShowsTheStreamAndIsNotAskedForAgain() throws Exception {
        final String uri = serve("<html><body>no statistics here</body></html>") + "/stream";
        driver.item(3).uri = uri;

        assertEquals("Bee Radio | Description | A live stream from a local server", showInfo(3));
        assertEquals(uri, activity.lastBadHtml);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertFalse(activity.showingTrackInfo);

        assertEquals("Bee Radio | Description | A live stream from a local server", showInfo(3));
        // A single fetch across both dialogs shows the bad page was not asked for again.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDropsTheLookup() throws Exception {
        // No countDown yet, so the page request is held and the progress dialog stays up.
        driver.item(3).uri = serve("<html><body>1,1,1,1,1,64,Late</body></html>") + "/stream";
        driver.choose(3, "Track info");
        driver.settle();
        final Dialog progress = ShadowDialog.getLatestDialog();
        final TrackInfoTask<?, ?> task = activity.trackInfoTask;

        progress.cancel();
        driver.settle();
        // Only now may the server answer, which lets the dropped task finish.
        answer.countDown();
        driver.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        // The progress dialog is still the latest one, so no info dialog was shown for the late
        // answer.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.gettingTrackInfoItem);
    }

    @Test
    public void rotationKeepsTheDialogAndItsScroll() {
        driver.item(0).uri = "missing.ogg";
        // Sixty copies of a 24-character line, so the text is tall enough to scroll by 120 pixels.
        driver.item(0).description = new String(new char[60]).replace("\0", "A long description line\n");
        final String text = showInfo(0);
        final ScrollView before = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        before.scrollTo(0, 120);

        driver.controller.recreate();
        driver.settle();

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(true, dialog.isShowing());
        assertEquals(text, AppDriver.texts(dialog.findViewById(R.id.scrollview)));
        assertEquals(120, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void rotationDuringTheLookupStartsItAgain() throws Exception {
        tagAsset("second_wind.ogg");
        // No settle before the recreate, so the rebuild lands during the lookup.
        driver.choose(1, "Track info");

        driver.controller.recreate();

        // The recreated activity is a new object, so the wait must watch it rather than the field.
        final Audio596992 rotated = driver.controller.get();
        driver.await(() -> rotated.showingTrackInfo);
        assertEquals("Second Wind | Artist | The Bees | Album | Hive | Year | 2024 | Description | A short two-tone chime",
                AppDriver.texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
    }

    /**
     * Gives the asset tags for Robolectric's tag reader, which knows a descriptor by its offset.
     */
    private void tagAsset(final String name) throws Exception {
        // Each descriptor becomes the key "asset@" plus its offset, so when the app opens the same
        // asset at the same offset, it finds these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final DataSource source;
        try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio596992/playlist_0/" + name)) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bees");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hive");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /**
     * Serves a 7.html with the given body, once the test lets it answer, and returns the base URL.
     */
    private String serve(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted on arrival, before any wait, so a held request still counts.
            requests.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Chooses Track info in the row's context menu and returns what the info dialog shows.
     */
    private String showInfo(final int position) {
        answer.countDown();
        driver.choose(position, "Track info");
        driver.await(() -> activity.showingTrackInfo);
        // Exactly one showing dialog: the progress must be gone and the info dialog shown once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing).count());
        return AppDriver.texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }
}
