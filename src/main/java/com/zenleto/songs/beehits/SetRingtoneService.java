package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a song into the shared folder for its kind of sound, registers it with MediaStore as that
 * kind and makes it the default ringtone, notification sound or alarm. Broadcasts RINGTONE_SET when
 * done, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.zenleto.songs.beehits.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.zenleto.songs.beehits.SetRingtoneService.AUDIO_FOLDER");
        // Any type but notification or alarm goes to the ringtones folder.
        final int type = intent.getIntExtra("com.zenleto.songs.beehits.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a URI is registered and set as default.
        String action = "com.zenleto.songs.beehits.SetRingtoneService.ERROR";
        try {
            final Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? addToMediaStore(item, folder, type) : addToFolder(item, folder, type);
            if (uri != null) {
                // Writing the default needs the WRITE_SETTINGS permission; without it the
                // SecurityException ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.zenleto.songs.beehits.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Since Android 10 MediaStore places the file: the entry names the shared folder and the
     * song is written through the entry's URI.
     */
    private Uri addToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
        final ContentResolver resolver = getContentResolver();
        try (InputStream in = openSong(item, folder)) {
            final ContentValues values = getValues(item, type);
            // The file is named by the last segment of the song's URI.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            // When insert gives null, nothing is written and ERROR is broadcast.
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    StreamUtils.copy(in, out);
                }
            }
            return uri;
        }
    }

    /**
     * Before Android 10 the song is copied into the shared folder and its path is registered,
     * replacing an earlier entry for the same path.
     */
    private Uri addToFolder(final AudioItem item, final String folder, final int type) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // A failure here shows up as an IOException when the file is opened.
        dir.mkdirs();
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = openSong(item, folder); OutputStream out = new FileOutputStream(file)) {
            StreamUtils.copy(in, out);
        }
        final String path = file.getAbsolutePath();
        final ContentValues values = getValues(item, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any entry for this path first keeps it from being registered twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(table, values);
    }

    /**
     * The song's title and MIME type, and the flag for its kind of sound.
     */
    private static ContentValues getValues(final AudioItem item, final int type) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // "song.mp3" gives "audio/mpeg"; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri)));
        // Exactly one of the three flags is true for ringtone, notification or alarm; any other
        // type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }

    /**
     * An asset is read from the playlist's folder in the app's assets, a url song from its URL.
     */
    private InputStream openSong(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * The shared folder for the kind of sound.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
