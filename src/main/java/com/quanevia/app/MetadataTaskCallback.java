/*
 * Callback type through which track-info tasks deliver a StreamMetadata result.
 */
package com.quanevia.app;

/**
 * Receives the result of a track-info task, on the main thread. StreamMetadata.empty() means
 * nothing was found.
 */
public interface MetadataTaskCallback {
    void onMetadata(StreamMetadata metadata);
}
