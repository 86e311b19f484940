package com.zenleto.songs.beehits;

/**
 * Told on the main thread what a tag lookup found; null when nothing could be read.
 */
interface TrackInfoListener {
    /**
     * trackInfo can be non-null while some of its fields are null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
