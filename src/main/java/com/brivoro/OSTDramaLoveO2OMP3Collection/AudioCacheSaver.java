package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.content.Intent;

// PLACEHOLDER: to be written (issue 4)
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
