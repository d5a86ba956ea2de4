/*
 * Reads a track's tags in doInBackground with MediaMetadataRetriever. readTags and release come
 * from TrackInfoTask, and any failure gives the empty result.
 */
package com.quanevia.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Track info of a remote (or any non-asset, non-live) file: its title tag, read from its address.
 * A file that cannot be read or has no title tag gives StreamMetadata.empty().
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty because this overload takes request headers for network
            // sources. Only params[0] is used.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            // This runs on every path, so the retriever is released even after a failure.
            release(retriever);
        }
    }
}
