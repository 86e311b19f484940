/*
 * Reads the playback mode from the class's private preferences, giving STREAM when none is stored.
 */
package com.zenleto.songs.beehits;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(final Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences("com.zenleto.songs.beehits.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
