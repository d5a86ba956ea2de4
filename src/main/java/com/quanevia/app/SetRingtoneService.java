/*
 * Each request is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the item, asset folder and type extras, and calls copyToSharedStorage only for a non-live item
 * while external storage is mounted. It then sets the new default and broadcasts the outcome. A
 * null entry from the media store and a thrown IOException both end in the ERROR broadcast.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: adds it to the media
 * store with that kind flagged, in the shared Ringtones, Notifications or Alarms folder, copies it
 * there (from the assets, or downloads it), and makes it the default of that kind. Answers with a
 * local RINGTONE_SET broadcast, or ERROR for a live stream (which has no end to copy), missing
 * external storage or a failed copy. The screens check the same before starting it and show
 * their own messages, so neither broadcast carries extras.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extras' keys and the broadcast actions, so senders and receivers must
     * build them from this same string.
     */
    private static final String PREFIX = "com.quanevia.app.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri uri = null;
        if (!item.type.isLiveStream() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                uri = copyToSharedStorage(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (uri != null) {
            // Set only when the copy produced an entry, so a failed request leaves the previous
            // default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        Intent result = new Intent(PREFIX + (uri != null ? "RINGTONE_SET" : "ERROR"));
        // A broadcast's categories must all appear in a receiver's filter, so receivers of these
        // actions have to list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track to the media store as a sound of the given kind, in the public folder of that
     * kind under its own file name, and copies its bytes there. Returns its media store entry, or
     * null when the media store refuses it.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION picks Notifications and TYPE_ALARM picks Alarms; TYPE_RINGTONE, like
        // any other value, falls through to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file takes the last segment of the item's uri, e.g. "sounds/tone.mp3" gives
        // "tone.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file name's extension only.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            // Since Android 10 the media store places the file and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the app writes the file itself at the path stored in DATA, so the
            // folder is created first.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // An asset lives in the playlist's asset folder, as the screens open it.
        InputStream in = item.isAsset()
            ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
            : new URL(item.uri).openStream();
        // The source is opened before the insert, so an asset or URL that cannot be opened throws
        // before any media store entry is made.
        try {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // From Android 10 the stream comes from the resolver for the new entry; earlier,
                // it writes the file whose path was put in DATA.
                OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Closed in finally, so a read or write failure still releases the output
                    // before the IOException reaches onHandleIntent.
                    out.close();
                }
            }
            return uri;
        } finally {
            // The input is closed on every path, including a null insert, where nothing is copied
            // and null is returned.
            in.close();
        }
    }
}
