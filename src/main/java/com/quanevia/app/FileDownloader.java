/*
 * Requests arrive as intents and are handled one at a time on the IntentService worker thread.
 * Each request fetches FROM_URI with HttpURLConnection, streams the body into TO_PATH, and reports
 * every stage through message() as a local broadcast. A CANCEL intent is recorded in the cancelled
 * map on the main thread in onStartCommand, so the worker sees it between reads of a download
 * already running. Both threads touch that map, which is why it is a ConcurrentHashMap.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI (FROM_URI) over HTTP into a file (TO_PATH), one request after the other, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. An answer
 * other than 200 or of a type in UNACCEPTABLE_MIME_TYPES is an error. Without OVERWRITE an
 * existing file counts as downloaded. The action CANCEL stops the downloads of FROM_URI queued up
 * to its TIMESTAMP; the partial file is deleted.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.quanevia.app.extra.";
    private static final String BROADCAST = "com.quanevia.app.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.quanevia.app.FileDownloader.action.CANCEL";

    /** Cancel time of each cancelled URI. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once: the worker thread may be busy with the download to cancel.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel time is keyed by URI and a missing TIMESTAMP reads as 0. A later CANCEL
            // for the same URI replaces the earlier time.
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The CANCEL intent still enters the work queue, where onHandleIntent drops it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // This check comes first, so a request cancelled while queued sends CANCELLED and leaves
        // any existing file alone.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Unless OVERWRITE is set, an existing file is reported as DOWNLOADED without any network
        // access.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the part before any ";" is compared, so "audio/mpeg; charset=x" matches an
            // entry "audio/mpeg". A missing Content-Type skips the check.
            if (type != null && unacceptable.contains(type.split(";")[0].trim())) {
                error(intent, "Unacceptable type " + type);
                return;
            }
            // getContentLength() gives -1 when the length is unknown. That case is reported as a
            // total of 0.
            long total = Math.max(0, connection.getContentLength());
            broadcast("DOWNLOADING", intent);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long bytes = 0;
            long reported = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            int n;
            boolean cancel;
            try {
                // Cancellation is checked before each read of up to 8192 bytes, so a cancel takes
                // effect within one buffer. When the loop ends at end of stream, cancel holds
                // false.
                while (!(cancel = isCancelled(uri, timestamp)) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress goes out at most once every 500 ms, measured from the previous
                    // report, however many buffers arrive in between.
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        Intent progress = message("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws. The exception then
                // reaches the IOException handler below, which deletes the file.
                out.close();
                in.close();
            }
            if (cancel) {
                // The partial file is deleted so that a later request without OVERWRITE does not
                // take it for a finished download.
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // For the same reason, a failed transfer leaves no file that the existence check would
            // report as downloaded.
            file.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelled.get(uri);
        // A cancel applies to requests stamped at or before it. With a cancel at 1000, a request
        // stamped 900 is cancelled and one stamped 1100 runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * A broadcast about the download of intent, with its AUDIO_CACHE_FILENAME, FROM_URI and
     * TO_PATH, and for DOWNLOADED its AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent message(String name, Intent intent) {
        Intent message = new Intent(BROADCAST + name);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        message.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        message.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
        if (name.equals("DOWNLOADED")) {
            message.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            message.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        return message;
    }

    private void broadcast(String name, Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(name, intent));
    }

    private void error(Intent intent, String errorMessage) {
        Intent message = message("ERROR", intent);
        message.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
