/*
 * The system hands each start intent to onStartCommand on the main thread as it arrives, then
 * queues it for onHandleIntent, which runs requests one at a time on a single worker thread. A
 * CANCEL therefore writes its time into cancelTimes while a download may still be running. The
 * worker reads that map before it connects and before writing each chunk, so the map is the only
 * state the two threads share. A request that passes the first check normally broadcasts
 * DOWNLOADING, then PROGRESS for some chunks, then DOWNLOADED, CANCELLED or ERROR, all through
 * broadcastIntent and send.
 */
package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the IntentService worker thread and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL is handled in
 * onStartCommand so it can stop the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zenleto.songs.beehits.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zenleto.songs.beehits.FileDownloader.broadcast.";
    private static final String EXTRA = "com.zenleto.songs.beehits.extra.";

    /**
     * The time of the latest CANCEL for each URI: it stops the downloads of that URI asked for
     * before it, running or queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent can be null when the system restarts the service, so it is tested before the
        // action.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // The map is written here on the main thread and read on the worker thread, which
                // is why it is a ConcurrentHashMap; a later CANCEL for the same URI replaces the
                // earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too, and does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 and a cancel stamped 1500 give 1500 >= 1000, so it is
        // cancelled; a request stamped 2000 afterwards gives 1500 < 2000 and runs.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before connecting, so a request queued behind a running download and cancelled
        // while it waited never opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            send(broadcastIntent(intent, "CANCELLED"));
            return;
        }
        send(broadcastIntent(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code, redirects included, becomes an
            // IOException and an ERROR broadcast.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // Parameters and case are dropped before the list is checked, e.g. "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; Locale.US keeps lowercasing the same on every
            // device.
            final String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    // The check comes before the write, so no chunk is written after a cancel is
                    // seen.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress is told at most twice a second.
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(broadcastIntent(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (cancelled) {
                // Deleting after try-with-resources has closed the output stream leaves no partial
                // file behind.
                file.delete();
            }
            send(broadcastIntent(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
        } catch (IOException e) {
            // Also reached before the file was opened, e.g. on a bad HTTP code.
            file.delete();
            send(broadcastIntent(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The broadcast for a request, with the extras the cache service reads back.
     */
    private static Intent broadcastIntent(final Intent request, final String name) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Copied only when present, so receivers can tell whether one was given.
        final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void send(final Intent intent) {
        // Local broadcasts reach only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
