package com.zenleto.songs.beehits;

/**
 * Told when a cache item's state changes.
 */
interface ItemStateListener {
    /**
     * Called with the item's cache file name and its new state.
     */
    void onItemStateChanged(String cacheFile, CacheItem.CacheItemState status);
}
