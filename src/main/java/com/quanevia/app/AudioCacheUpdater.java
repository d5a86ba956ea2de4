/*
 * Reads and writes the index file directly on the worker thread, so it works whether or not the
 * index has been loaded. When a map is registered, that live map is changed and then saved.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records the download of KEY into PATH in the cache index AUDIO_CACHE_FILENAME
 * (its registered map, else its file) and writes that file. Reports SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The prefix shared by all extras read and written here.
     */
    private static final String EXTRA = "com.quanevia.app.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the cache saver's notification, so both writers show the same foreground notice.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"com.quanevia.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as SAVED; the catch below switches the action, so exactly one outcome is sent.
        Intent message = new Intent("com.quanevia.app.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                // The map read from the file here is not registered, so only the rewritten file
                // keeps the change.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(name);
                    try {
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A new index
                }
            }
            // Path and flag are set before the status, so a statusReporter called by setItemStatus
            // sees the finished item.
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, replacing the file's earlier content.
            OutputStream out = openFileOutput(name, MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            // These extras are added only on success; an ERROR carries only KEY.
            message.putExtra(EXTRA + "PATH", path);
            message.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast selects putExtra's Parcelable overload; getParcelableExtra's generic result
            // would make the call ambiguous.
            message.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (Exception e) {
            message.setAction("com.quanevia.app.AudioCacheUpdater.broadcast.ERROR");
        }
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added to both outcomes, so a receiver can match the broadcast to its track.
        message.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
