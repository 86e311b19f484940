package com.zenleto.songs.beehits;

/**
 * How the player reaches a remote song.
 */
enum PlaybackMode {
    /**
     * The default when the preference holds no mode.
     */
    STREAM
}
