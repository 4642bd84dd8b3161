/*
 * Handles one download per intent on the IntentService worker thread, so downloads run one after
 * another. The request gives FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, plus optional OVERWRITE,
 * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, AUTOPLAY and AUTOPLAY_INTENT. onHandleIntent sends
 * DOWNLOADING, lets download stream the body into a .part file beside the target while PROGRESS
 * broadcasts go out, and then sends DOWNLOADED or ERROR. Every broadcast carries FROM_URI and the
 * cache file name back so receivers can match it to the request.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one remote file per intent to a local path, reporting its start,
 * progress, end or failure as local broadcasts.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Makes a broadcast of this service, carrying back the cache file name
     * the download was started for.
     *
     * @param name the broadcast name, such as "DOWNLOADED"
     * @param fromUri the URI downloaded
     * @param cacheName the AUDIO_CACHE_FILENAME of the request
     * @return the broadcast intent
     */
    private static Intent broadcast(String name, String fromUri,
            String cacheName) {
        // The action is the class prefix plus the name, for example ending in
        // FileDownloader.broadcast.PROGRESS, so a receiver filters on each action it wants.
        Intent intent = new Intent(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.FileDownloader.broadcast."
                + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUDIO_CACHE_FILENAME",
                cacheName);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.FROM_URI");
        String toPath = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH");
        String cacheName = intent.getStringExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUDIO_CACHE_FILENAME");
        File target = new File(toPath);
        // An existing target without OVERWRITE is not fetched again and goes straight to
        // DOWNLOADED, so a file already on disk counts as done.
        if (!target.exists() || intent.getBooleanExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.OVERWRITE",
                false)) {
            Intent downloading = broadcast("DOWNLOADING", fromUri, cacheName);
            downloading.putExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                    toPath);
            manager.sendBroadcast(downloading);
            String error = download(intent, fromUri, target, manager,
                    cacheName);
            if (error != null) {
                Intent failed = broadcast("ERROR", fromUri, cacheName);
                failed.putExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.ERROR_MESSAGE",
                        error);
                manager.sendBroadcast(failed);
                // Returning here keeps DOWNLOADED from going out after an ERROR.
                return;
            }
        }
        Intent downloaded = broadcast("DOWNLOADED", fromUri, cacheName);
        downloaded.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                toPath);
        // The autoplay extras are passed back only with DOWNLOADED, never with ERROR or PROGRESS.
        downloaded.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                intent.getBooleanExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY",
                        false));
        downloaded.putExtra(
                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra(
                        "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.AUTOPLAY_INTENT"));
        manager.sendBroadcast(downloaded);
    }

    /**
     * Fetches the content into a temporary file beside the target, and moves
     * it to the target only once it is complete and of an accepted type.
     *
     * @return {@code null} on success, or the error message
     */
    private String download(Intent intent, String fromUri, File target,
            LocalBroadcastManager manager, String cacheName) {
        // The content is written to the target path plus .part, so the target path never holds a
        // half-written file.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            // Missing folders of the target are made before anything is written.
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            conn.setRequestProperty("Accept", intent.getStringExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.ACCEPT_HEADER"));
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 fails. For example, 404 gives HTTP 404 followed by the
            // server's message, such as Not Found, and 304 fails as well.
            if (code / 100 != 2) {
                return "HTTP " + code + " " + conn.getResponseMessage();
            }
            // The type is compared without its parameters, as in "text/html; charset=utf-8".
            String type = String.valueOf(conn.getContentType()).split(";")[0]
                    .trim().toLowerCase(Locale.ROOT);
            // A missing content type becomes the string null through String.valueOf. List entries
            // must be lower case and without parameters to match, for example audio/mpeg.
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                return "Unacceptable content type " + type;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = conn.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast, since the
            // clock is far past 250 ms.
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                // read returns -1 at the end of the body; each chunk is written and its size is
                // added to done.
                for (int n; (n = in.read(buffer)) >= 0;) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported at most about four times a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        Intent progress = broadcast("PROGRESS", fromUri,
                                cacheName);
                        progress.putExtra(
                                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.PROGRESS_BYTES",
                                done);
                        progress.putExtra(
                                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TOTAL_BYTES",
                                total);
                        progress.putExtra(
                                "com.brivoro.OSTDramaLoveO2OMP3Collection.extra.TO_PATH",
                                target.getPath());
                        manager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The part file becomes the target only after the whole body is read and both streams
            // are closed; a failed rename is reported as an error.
            if (!part.renameTo(target)) {
                return "Unable to write " + target.getPath();
            }
            return null;
        } catch (IOException e) {
            // The message is the exception's class name followed by its message.
            return e.toString();
        } finally {
            // Runs on every path: after a successful rename no part file is left, and otherwise
            // the partial file is removed.
            part.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
