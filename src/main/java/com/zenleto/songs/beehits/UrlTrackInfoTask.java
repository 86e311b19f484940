/*
 * Reads a remote song's tags off the main thread with TrackInfo.read on the first URL given. It
 * then hands the result, null when unreadable, to the listener.
 */
package com.zenleto.songs.beehits;

/**
 * Reads the tags of a remote song from its URL.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    UrlTrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        return TrackInfo.read(params[0]);
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
