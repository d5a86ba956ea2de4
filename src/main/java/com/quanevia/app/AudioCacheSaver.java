/*
 * Each intent is handled on the IntentService worker thread after onStartCommand has put the
 * service in the foreground. The outcome goes to LocalBroadcastManager receivers as the action
 * suffix.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the cache index registered with AudioCacheService under FILENAME to the file of that
 * name in the app's files directory and reports SAVED or ERROR with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground writers, on AudioCacheService's channel. */
    static Notification getNotification(Context context) {
        // Shared by AudioCacheUpdater. On API 26 and later the "audio_cache" channel must already
        // exist for the notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes before super, which only queues the intent. A service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(R.id.audio_cache_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = openFileOutput(key, MODE_PRIVATE);
            try {
                // When no map is registered under the name, getCache's null result fails here and
                // the outcome is ERROR.
                AudioCacheService.getCache(key).writeTo(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent message = new Intent("com.quanevia.app.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.quanevia.app.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
