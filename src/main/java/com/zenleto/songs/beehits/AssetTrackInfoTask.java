/*
 * Reads the tags of the asset descriptor passed to the task and hands the TrackInfo to the
 * listener from onPostExecute; an IOException hands it null instead.
 */
package com.zenleto.songs.beehits;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a song shipped in the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is read, and try-with-resources closes it once reading ends.
        try (AssetFileDescriptor afd = params[0]) {
            return TrackInfo.read(afd);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
