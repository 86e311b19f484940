package com.zenleto.songs.beehits;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    }
}
