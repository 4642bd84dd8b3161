/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the app-private file
 * named by the FILENAME extra and reads it into the cache AudioCacheService has registered under
 * that name, or into a new cache sized by AudioCacheService.getMaxCacheSize. It then sends a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, carrying the file name and
 * echoing the request's MERGE_AND_DELETE flag, which the loader itself never acts on.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file of a name into the cache registered
 * under that name, registering a new cache if there is none.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
        String result = "LOADED";
        try {
            InputStream in = openFileInput(filename);
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache != null) {
                    // AudioCacheMap.load puts each read item into the registered cache, replacing
                    // items of the same key and keeping the rest; a read that fails part way
                    // leaves the cache unchanged.
                    cache.load(in);
                } else {
                    // A new cache is registered only once it has been read whole.
                    cache = new AudioCacheMap(
                            AudioCacheService.getMaxCacheSize(), null);
                    cache.load(in);
                    AudioCacheService.registerCache(filename, cache);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheLoader.broadcast."
                + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                filename);
        done.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.MERGE_AND_DELETE",
                        false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
