/*
 * An immutable value built by StreamInfoTask from a 7.html line and by TrackInfoTask.readTags from
 * file tags, with EMPTY standing for "nothing found".
 */
package com.quanevia.app;

/**
 * What the track-info tasks found out about a track: the statistics a live stream's server
 * reports (SHOUTcast's 7.html fields) and a title. The info dialog shows a title suffix and the
 * statistics block for any result other than the shared empty() instance.
 */
public class StreamMetadata {
    /**
     * All-zero statistics and an empty title. A new instance with the same values is still not
     * empty(), because emptiness is told by identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream's source is connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of a SHOUTcast 7.html line. */
    public StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is how getStreamTitle keeps its never-null promise.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** "No metadata": always the same instance, so callers compare with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing (or the file's title tag); never null, "" when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
