package com.zenleto.songs.beehits;

/**
 * Watches the download cache's item states.
 */
interface CacheObserver extends ItemStateListener {
}
