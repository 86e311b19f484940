package com.zenleto.songs.beehits;

import android.app.PendingIntent;

/**
 * What the download cache offers its clients.
 */
interface CacheOperations {
    String getCacheDirectory();

    boolean queueDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCacheFile(String fromUri);

    CacheItem getCacheItem(String key);

    void setItemValue(String fromUri, int value);

    void setItemValueState(String fromUri, int value, CacheItem.CacheItemState state);

    void setItemState(String fromUri, CacheItem.CacheItemState state);

    void setItemFlag(String fromUri, boolean flag);

    boolean hasItem(String fromUri);

    boolean isFileCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);
}
