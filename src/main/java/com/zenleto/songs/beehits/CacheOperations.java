package com.zenleto.songs.beehits;

/**
 * What the download cache offers its clients.
 */
interface CacheOperations {
}
