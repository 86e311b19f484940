package com.zenleto.songs.beehits;

/**
 * A stream server's Shoutcast statistics.
 */
final class AudioResult {
    private static final AudioResult EMPTY = new AudioResult();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as an empty string, so a fresh result's song title is never null.
     */
    String songTitle = "";

    /**
     * The one value that stands for no statistics; callers compare it by identity.
     */
    static AudioResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
