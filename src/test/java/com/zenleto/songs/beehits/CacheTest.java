/*
 * Drives the cache service end to end through AppDriver against a local HTTP server. Requests come
 * from the screen's context menu, from started intents and from direct calls. Each test begins
 * with no registered maps, a mounted external storage state and a fresh server. The server counts
 * requests, and a pair of latches lets a test hold a download halfway. A local receiver records
 * the last part of every cache broadcast, so tests can check which results were announced.
 */
package com.zenleto.songs.beehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Common prefix of the app's actions and extras.
     */
    private static final String X = "com.zenleto.songs.beehits.";
    private static final String SHARED = "audio_cache.dat";
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down by the server once a slow song's first half is sent; release lets it send the
     * rest.
     */
    private final CountDownLatch sending = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String song;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers null for every cache file name used here, so a map left by an earlier test in
        // the same run is not found.
        for (final String name : new String[] {SHARED, "Audio596992_cache.dat", "other.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // Songs of 16 KB; slow.ogg stops halfway until the test releases it; .html is refused.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
            // Declares 16384 bytes, sent as two 8192-byte writes, so a finished download is
            // exactly 16384 bytes long.
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                if (path.startsWith("/slow")) {
                    sending.countDown();
                    // Waits at most five seconds, so a test that never releases cannot block the
                    // server for good.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(new byte[8192]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        // Creating the server on port 0 let the system pick a free port, read back here to build
        // the song URL.
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/third_bell.ogg";
        driver = new AppDriver();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if the filter has every category the intent carries, so
        // DEFAULT is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps the text after the last dot: "...AudioCache.broadcast.DOWNLOADED" is
                // stored as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting on the latch before the server stops at once.
        release.countDown();
        server.stop(0);
    }

    /** Starts the screen with the url row (2) pointing at the test server. */
    private void startApp(final String uri) {
        driver.start();
        // Changes the row's item in place, so later menu choices on row 2 use this URI.
        driver.item(2).uri = uri;
    }

    /** Hands the next started service its intent without waiting for its worker. */
    private void startNext() {
        final Intent next = shadowOf(driver.app).getNextStartedService();
        // Fails with a NullPointerException when no started intent is pending.
        driver.service(next.getComponent().getClassName()).onStartCommand(next, 0, 1);
    }

    private void startCache(final String action, final String extra, final String value) {
        driver.app.startService(new Intent(X + "AudioCache.action." + action, null, driver.app, AudioCacheService.class)
                .putExtra(X + "extra." + extra, value));
        driver.settle();
    }

    private File cached(final String uri) {
        // The path the service gives for the URI, whether or not the file exists.
        return new File(driver.cacheService.getFilePath(uri));
    }

    @Test
    public void bindingMakesTheSharedFileCurrentAndMergesTheOldFileOnce() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setValue("http://old/one.ogg", 1);
        AudioCacheSaver.write(driver.app, "Audio596992_cache.dat", old);
        driver.start();
        // The old file's removal shows that its entries were taken into the shared map.
        driver.await(() -> !driver.app.getFileStreamPath("Audio596992_cache.dat").exists());
        assertEquals(SHARED, driver.cacheService.currentFileName);
        assertTrue(AudioCacheService.findMap(SHARED).hasItem("http://old/one.ogg"));

        old.setValue("http://old/two.ogg", 2);
        // The old file is written again with a second entry, yet after a restart that entry is not
        // merged, so the merge happens once.
        AudioCacheSaver.write(driver.app, "Audio596992_cache.dat", old);
        driver.controller.stop().start();
        driver.settle();
        assertFalse(driver.cacheService.hasItem("http://old/two.ogg"));
    }

    @Test
    public void downloadsFromTheContextMenuAndSavesTheMap() throws Exception {
        startApp(song);
        driver.choose(2, "Download");
        driver.await(() -> driver.app.getFileStreamPath(SHARED).exists());
        // Both 8192-byte halves arrived.
        assertEquals(16384, cached(song).length());
        // Read from disk, so this checks the saved map, not the one in memory.
        assertTrue(AudioCacheLoader.read(driver.app, SHARED).isFileCached(song));
    }

    @Test
    public void playsFromTheCacheOnceDownloaded() {
        startApp(song);
        driver.choose(2, "Download and play");
        driver.await(() -> driver.audioService.isPlaying());
        assertEquals(song, driver.audioService.getCurrentItem().uri);
        assertTrue(cached(song).exists());
        // Playing the cached file means the service is not streaming the URL.
        assertFalse(driver.audioService.isStreaming());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final String slow = song.replace("third_bell", "slow");
        startApp(slow);
        driver.choose(2, "Download");
        // Delivers the download request without settling, so the fetch starts and blocks at the
        // server's latch.
        startNext();
        assertTrue(sending.await(5, TimeUnit.SECONDS));
        // Runs what has been posted to the main thread, so the menu offers Cancel download.
        shadowOf(Looper.getMainLooper()).idle();
        driver.choose(2, "Cancel download");
        startNext();
        // Lets the server finish only after the cancel has been delivered.
        release.countDown();
        driver.settle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, driver.cacheService.getCacheItem(slow).state);
        assertFalse(cached(slow).exists());
    }

    @Test
    public void deletesTheDownloadedFile() {
        startApp(song);
        driver.choose(2, "Download");
        driver.await(() -> driver.cacheService.isFileCached(song));
        driver.choose(2, "Delete download");
        driver.await(() -> !cached(song).exists());
        assertFalse(driver.cacheService.isFileCached(song));
        // The menu reflects the deletion by no longer offering the entry.
        assertFalse(driver.contextMenu(2).contains("Delete download"));
    }

    @Test
    public void aDownloadIsStillKnownAfterARestart() {
        startApp(song);
        driver.choose(2, "Download");
        driver.await(() -> driver.app.getFileStreamPath(SHARED).exists());
        driver.controller.stop();
        driver.settle();
        // Drops the map held in memory, so the new driver's services can learn of the download
        // only from the saved file.
        AudioCacheService.registerMap(SHARED, null);
        driver = new AppDriver();
        startApp(song);
        assertTrue(driver.cacheService.isFileCached(song));
        assertTrue(driver.contextMenu(2).contains("Delete download"));
    }

    @Test
    public void resetsTheSavedPosition() {
        startApp(song);
        driver.cacheService.setItemValue(song, 4000);
        driver.choose(2, "Play from the start");
        // Checked without settling, so the reset happens during the menu click itself.
        assertEquals(0, driver.cacheService.getCacheItem(song).value);
    }

    @Test
    public void redrawsTheListWhenTheSyncFindsACachedFileGone() {
        startApp(song);
        // A downloaded song whose file is gone from the cache folder.
        assertTrue(new File(driver.cacheService.getCacheDirectory()).mkdirs());
        // gone.ogg is never created, so the map claims a file the folder lacks.
        driver.cacheService.cacheMap.setFilePath(song, "gone.ogg");
        driver.cacheService.setItemFlag(song, true);
        // An array, so the observer, an anonymous class, can change the count.
        final int[] redraws = {0};
        final RecyclerView recycler = driver.activity.findViewById(R.id.recycler);
        ((ListView) recycler.getChildAt(0)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only a redraw that follows the sync's finding counts.
                redraws[0] += driver.cacheService.isFileCached(song) ? 0 : 1;
            }
        });
        // A stop and start of the screen is expected to run the sync.
        driver.controller.stop().start();
        driver.await(() -> !driver.cacheService.isFileCached(song) && (redraws[0] > 0));
    }

    @Test
    public void startedActionsDownloadSaveLoadAndDelete() throws Exception {
        startCache("DOWNLOAD", "FROM_URI", song);
        assertTrue(cached(song).exists());
        startCache("SAVE_CACHE", "FILENAME", "other.dat");
        // Set after the save, so the file keeps the value 0 that is read back below.
        driver.cacheService.setItemValue(song, 5);
        startCache("LOAD_CACHE", "FILENAME", "other.dat");
        final AudioCacheMap loaded = AudioCacheService.findMap("other.dat");
        assertTrue(loaded.isFileCached(song));
        assertEquals(0, loaded.getItem(song).value);
        final AudioCacheMap changed = new AudioCacheMap(10, null);
        changed.setValue(song, 7);
        AudioCacheSaver.write(driver.app, "other.dat", changed);
        // Loading the same name again picks up the rewritten file's 7 rather than keeping the map
        // already loaded.
        startCache("LOAD_CACHE", "FILENAME", "other.dat");
        assertEquals(7, AudioCacheService.findMap("other.dat").getItem(song).value);
        startCache("DELETE", "FROM_URI", song);
        driver.await(() -> !cached(song).exists());
        // After deletion the item remains, back in the READY state.
        assertEquals(CacheItem.CacheItemState.READY, driver.cacheService.getCacheItem(song).state);
    }

    @Test
    public void mapPastItsCapacityDropsTheOldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each removed key together with its success
        // flag.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final File file = new File(map.getDirectory(), "a.ogg");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setFilePath("a", "a.ogg");
        map.setValue("b", 1);
        // Adding c, the third item, pushes out a, the oldest.
        map.setValue("c", 2);
        assertFalse(map.hasItem("a") || file.exists());
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        driver.cacheService.switchCacheFile("other.dat", false);
        driver.cacheService.queueDownload(song);
        // Switching back before the queued download runs leaves the download tied to other.dat.
        driver.cacheService.switchCacheFile(SHARED, false);
        driver.await(() -> broadcasts.contains("DOWNLOADED"));
        assertFalse(driver.cacheService.hasItem(song));
        assertTrue(AudioCacheLoader.read(driver.app, "other.dat").isFileCached(song));
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileCanBeTriedAgain() {
        final String page = song.replace(".ogg", ".html");
        driver.cacheService.switchCacheFile("other.dat", false);
        driver.cacheService.queueDownload(page);
        driver.cacheService.switchCacheFile(SHARED, false);
        driver.settle();
        driver.cacheService.queueDownload(page);
        driver.settle();
        // Two requests show the failed page was fetched again rather than remembered as done.
        assertEquals(2, requests.get());
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());
    }

    @Test
    public void anAlreadyCachedSongIsNotFetchedAgain() {
        driver.cacheService.queueDownload(song);
        driver.await(() -> driver.cacheService.isFileCached(song));
        driver.cacheService.queueDownload(song);
        driver.settle();
        // Only the first queue reached the server.
        assertEquals(1, requests.get());
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheItemState.READY, driver.cacheService.getCacheItem(song).state);
        assertTrue(shadowOf(driver.cacheService).isForegroundStopped());
    }

    @Test
    public void aRefusedMimeTypeEndsInError() {
        final String page = song.replace(".ogg", ".html");
        driver.cacheService.queueDownload(page);
        driver.settle();
        // The server answers with text/html, which ends the item in ERROR.
        assertEquals(CacheItem.CacheItemState.ERROR, driver.cacheService.getCacheItem(page).state);
        assertFalse(cached(page).exists() || driver.cacheService.isFileCached(page));
    }

    @Test
    public void aQueuedDownloadCancelledBeforeItRunsIsNeverFetched() throws Exception {
        final String slow = song.replace("third_bell", "slow");
        driver.cacheService.queueDownload(slow);
        driver.cacheService.queueDownload(song);
        // Delivers both queued starts without settling.
        startNext();
        startNext();
        assertTrue(sending.await(5, TimeUnit.SECONDS));
        driver.app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, driver.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", song).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis()));
        startNext();
        release.countDown();
        driver.settle();
        // Only the slow song was requested; the cancelled one never reached the server.
        assertEquals(1, requests.get());
        assertTrue(driver.cacheService.isFileCached(slow));
        assertEquals(CacheItem.CacheItemState.CANCELLED, driver.cacheService.getCacheItem(song).state);
    }

    @Test
    public void aMissingCacheFileIsAnErrorAndAMissingOldFileIsNotSoughtAgain() {
        // other.dat was never written in this test, so loading it fails.
        startCache("LOAD_CACHE", "FILENAME", "other.dat");
        assertTrue(broadcasts.contains("ERROR"));
        driver.start();
        // The old file never existed here, so starting the screen records it as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(driver.app, "Audio596992_cache.dat"));
    }
}
