/*
 * Each execute starts a new thread that deletes one path and posts the outcome to a handler on the
 * main looper, so the callback always runs on the main thread.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask {
    /**
     * Told whether the file is gone.
     */
    public interface FileDeleteCallback {
        void onComplete(boolean updateReadyState);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts deleting the file.
     *
     * @param path the file path
     */
    public void execute(final String path) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                // A file that was already missing also counts as gone; false means the file still
                // exists, for example because it could not be deleted.
                final boolean gone = file.delete() || !file.exists();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(gone);
                        }
                    }
                });
            }
        }).start();
    }
}
