/*
 * Handles one finished download per intent on the IntentService worker thread. It marks the KEY
 * item as cached and DOWNLOADED at PATH in the cache named by AUDIO_CACHE_FILENAME, then saves
 * that cache to its app-private file. It sends a local broadcast ending in SAVED, with PATH and
 * the autoplay extras copied from the request, or ending in ERROR; either one carries KEY. Like
 * AudioCacheSaver, it goes to the foreground on each start.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the one in use,
 * and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.KEY");
        String path = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.PATH");
        Intent done = new Intent(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The registered cache is updated in place; otherwise the file's
            // contents, if any, are read so that saving keeps them.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(
                        AudioCacheService.getMaxCacheSize(), null);
                // With no file yet, the new cache starts empty and saving creates the file.
                if (getFileStreamPath(filename).exists()) {
                    InputStream in = openFileInput(filename);
                    try {
                        cache.load(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // The state is set last, so a status listener of a registered cache is told only after
            // the path and cached flag are already in place.
            cache.setItemPath(key, path);
            cache.setItemCached(key, true);
            cache.setItemState(key, CacheItem.CacheStatus.DOWNLOADED);
            // The whole cache is written, not only this item, so every other item read or
            // registered stays in the file.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                cache.save(out);
            } finally {
                out.close();
            }
            done.putExtra("com.brivoro.OSTDramaLoveO2OMP3Collection.extra.PATH",
                    path);
            done.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                    intent.getBooleanExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                            false));
            done.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra(
                            "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // On failure the action is swapped to ERROR and the path and autoplay extras are left
            // out; KEY is still added below.
            done.setAction(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheUpdater.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.brivoro.OSTDramaLoveO2OMP3Collection.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
