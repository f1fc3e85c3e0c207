/*
 * onStartCommand runs on the main thread: it counts a new job in jobs, marks the URI in waiting
 * and queues download() on the single worker. The worker checks the cancelled set at its start and
 * between reads, writes to a .part file and renames it into place when done. Its finally clears
 * both set entries and posts back to the main thread to decrement jobs, and the service stops
 * itself once jobs reaches 0. The two sets are concurrent because both threads read and write
 * them, while jobs is touched only on the main thread.
 */
package com.garlevel.abdulwadood.hanif;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on its own thread, and reports
 * through local broadcasts that carry the request's extras. A CANCEL intent is handled at once on
 * the main thread, so it stops a running download instead of waiting behind it.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.garlevel.abdulwadood.hanif.extra.";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** URIs queued or downloading, and those of them asked to stop. */
    private final Set<String> waiting = ConcurrentHashMap.newKeySet(), cancelled = ConcurrentHashMap.newKeySet();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented in onStartCommand and decremented through handler.post, so both changes happen
     * on the main thread and need no lock.
     */
    private int jobs;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.garlevel.abdulwadood.hanif.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A waiting URI is only flagged, and the worker sends CANCELLED when it next checks; a
            // URI that is not queued or running gets CANCELLED at once, so the sender always hears
            // back.
            if (fromUri != null && waiting.contains(fromUri))
                cancelled.add(fromUri);
            else
                send("CANCELLED", intent, null);
            // Stops the service when a CANCEL arrives with no downloads outstanding.
            if (jobs == 0)
                stopSelf();
        } else if (fromUri != null) {
            jobs++;
            waiting.add(fromUri);
            // The whole intent is captured so every broadcast for this download can copy its
            // extras.
            executor.execute(() -> download(intent));
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Bytes go to toPath + ".part" and are renamed only after the full body arrives, so toPath
        // never holds a partial file.
        File part = new File(toPath + ".part");
        try {
            // A download cancelled while still queued ends here without opening a connection.
            if (cancelled.contains(fromUri)) {
                send("CANCELLED", request, null);
                return;
            }
            send("DOWNLOADING", request, null);
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + fromUri);
                String type = connection.getContentType();
                // Drops parameters and case, so "Audio/MPEG; charset=x" becomes "audio/mpeg"
                // before it is compared with UNACCEPTABLE_MIME_TYPES; a missing header gives "".
                String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> rejected = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (rejected != null && rejected.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                // An unknown content length (-1) is reported as TOTAL_BYTES 0.
                long total = Math.max(connection.getContentLengthLong(), 0), done = 0, lastSent = 0;
                boolean stopped = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked once per read of up to 8192 bytes, so a cancel takes effect only
                        // after the current read returns.
                        if (cancelled.contains(fromUri)) {
                            stopped = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Throttles PROGRESS broadcasts to at most one per 250 ms.
                        if (System.nanoTime() - lastSent > 250_000_000L) {
                            lastSent = System.nanoTime();
                            sendProgress(request, done, total);
                        }
                    }
                }
                if (stopped) {
                    part.delete();
                    send("CANCELLED", request, null);
                    return;
                }
                // The throttle may have skipped the last chunks, so one final PROGRESS reports the
                // full byte count.
                sendProgress(request, done, total);
                if (!part.renameTo(new File(toPath)))
                    throw new IOException("Unable to write " + toPath);
                send("DOWNLOADED", request, null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // The partial file is removed, and e.toString() is used as ERROR_MESSAGE when the
            // exception has no message.
            part.delete();
            send("ERROR", request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Cleared on every outcome, so a later request for the same URI is not seen as
            // cancelled.
            waiting.remove(fromUri);
            cancelled.remove(fromUri);
            // The decrement is posted to the main thread to stay in step with the increments in
            // onStartCommand.
            handler.post(() -> {
                if (--jobs == 0)
                    stopSelf();
            });
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
        send("PROGRESS", intent, null);
    }

    /** The broadcast carries every extra of the request (URI, path, cache file name, autoplay ones). */
    private void send(String event, Intent request, String errorMessage) {
        // The events are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR; for PROGRESS the
        // request is a copy carrying PROGRESS_BYTES and TOTAL_BYTES.
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Queued tasks still run after shutdown, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and cannot be bound.
        return null;
    }
}
