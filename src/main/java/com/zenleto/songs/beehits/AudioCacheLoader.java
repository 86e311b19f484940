package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads FILENAME from the app's files folder into a new map registered under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.zenleto.songs.beehits.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when the whole file parses; on any failure nothing is
            // registered.
            AudioCacheService.registerMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zenleto.songs.beehits.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenleto.songs.beehits.extra.FILENAME", fileName);
        // The flag is passed through unchanged, defaulting to false, for the receiver to act on.
        broadcast.putExtra("com.zenleto.songs.beehits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenleto.songs.beehits.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map from the named file in the app's files folder.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.fromJson(StreamUtils.readText(in));
        }
    }
}
