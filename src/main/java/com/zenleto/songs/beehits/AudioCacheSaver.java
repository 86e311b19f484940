package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The cache service starts it as a foreground service, so it must show itself as one.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        final String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = "SAVED";
        try {
            // A write failure only changes the broadcast to ERROR; nothing is retried.
            write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zenleto.songs.beehits.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes a map to the named file in the app's files folder.
     */
    static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a JSONException leaves the old file
        // untouched; opening in MODE_PRIVATE replaces the file's content.
        final byte[] bytes = map.toJson().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * The quiet notification the cache's foreground services show while they work.
     */
    static Notification notification(final Context context) {
        // The audio_cache channel must exist on systems with notification channels for this
        // notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
