/*
 * Runs one intent at a time on the IntentService worker thread. It looks up the cache
 * AudioCacheService has registered under the FILENAME extra, writes it with AudioCacheMap.save to
 * the app-private file of that name, and sends a local broadcast whose action ends in SAVED or
 * ERROR, with the file name. Every start command first puts the service in the foreground.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a registered cache to the app's private file of the same name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that was started with startForegroundService in the
     * foreground, as Android requires, under the audio cache notification.
     *
     * @param service the started service
     */
    static void startForeground(Service service) {
        // Shared with AudioCacheUpdater; both services use the same notification id and the
        // audio_cache channel.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(
                                service.getString(R.string.status_downloading))
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays the result when no cache is registered under the name, in which case the
        // file is not touched, or when opening, writing or closing fails.
        String result = "ERROR";
        if (cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    cache.save(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent done = new Intent(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.AudioCacheSaver.broadcast."
                + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FILENAME",
                filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
