package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: SET_DOWNLOADED
 * marks KEY as downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file, then broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.zenleto.songs.beehits.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The cache service starts it as a foreground service, so it must show itself as one.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // A map in use under that name is updated in place; otherwise the file is read, or a
            // new map begun when there is none.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) :
                        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file name is kept, since the map joins it with its own cache folder to make
            // the full path; "/x/y/song.mp3" is stored as "song.mp3".
            map.setFilePath(key, new File(path).getName());
            map.setFlag(key, true);
            // Set after the flag and name, so the map's listener, if any, sees a complete item.
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The whole map is written back to the named file, even when it was one already in
            // use.
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zenleto.songs.beehits.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        // The same extras go out on ERROR as on SAVED.
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
