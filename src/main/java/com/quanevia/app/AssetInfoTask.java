/*
 * Runs on the task's background thread with the asset descriptor as its only parameter, and owns
 * that descriptor until it closes it.
 */
package com.quanevia.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info of an asset file: its title tag, read through the descriptor, which is closed
 * afterwards. An unreadable file or one without a title tag gives StreamMetadata.empty().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes, since the descriptor
            // can point into a larger file. A bad source throws a RuntimeException, which gives
            // the empty result below.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            // The finally block frees the retriever and closes the descriptor on both success and
            // failure.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
