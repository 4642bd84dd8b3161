package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: to be written (issue 4)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
