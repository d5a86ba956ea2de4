/*
 * Subclasses fetch in doInBackground, and onPostExecute passes the result, on the main thread, to
 * the callback given at construction. The static helpers serve subclasses that read tags through a
 * MediaMetadataRetriever: readTags builds the result, and release logs an IOException instead of
 * throwing it.
 */
package com.quanevia.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks: reads a track's metadata in the background and hands it to the
 * callback. A cancelled task never calls back, so cancelling the progress dialog shows no info
 * dialog.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    private final MetadataTaskCallback callback;

    protected TrackInfoTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onMetadata(metadata);
    }

    /**
     * The title and bitrate from the tags of the file the retriever was given. A file without a
     * title tag gives StreamMetadata.empty(). A file has no listeners; it counts as online because
     * it could be read.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return StreamMetadata.empty();
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The bitrate tag is in bit/s and is divided down to kbit/s: "128000" gives 128, and a
        // missing tag gives 0.
        return new StreamMetadata(0, 1, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
