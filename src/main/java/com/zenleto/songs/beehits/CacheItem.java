package com.zenleto.songs.beehits;

/**
 * What the download cache knows of one song: its file, whether that file is complete, the
 * download or playback state, and a saved position.
 */
final class CacheItem {
    enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * One instance is shared by every caller, so its fields must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    String fileName = "";
    CacheItemState state = CacheItemState.NONE;
    int value;

    static CacheItem empty() {
        return EMPTY;
    }
}
