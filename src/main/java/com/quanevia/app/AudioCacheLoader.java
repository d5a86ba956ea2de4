/*
 * Runs one load per intent on the IntentService worker thread, and tells LocalBroadcastManager
 * receivers the outcome by the broadcast's action suffix.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the saved cache index FILENAME (in the app's files directory) into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR,
 * each with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.quanevia.app.extra.FILENAME");
        String result = "LOADED";
        try {
            // A fresh map with no delete listener, so files removed by the size limit while
            // reading are not reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            InputStream in = openFileInput(key);
            try {
                map.readFrom(in);
            } finally {
                in.close();
            }
            // The map is registered only after the whole file has been read, so a partly read
            // index is never visible.
            AudioCacheService.registerCache(key, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // A malformed line (a missing field, an unknown state name or a bad number) also lands
            // here, and nothing is registered.
            result = "ERROR";
        }
        Intent message = new Intent("com.quanevia.app.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.quanevia.app.extra.FILENAME", key);
        // MERGE_AND_DELETE is passed on unchanged and defaults to false; this service does not act
        // on it.
        message.putExtra("com.quanevia.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.quanevia.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
