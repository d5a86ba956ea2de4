/*
 * Plain public fields let the playlist code fill in tags after construction. Identity comes from
 * uri alone, and the type decides how the player, the cache and sharing treat the track.
 * writeToParcel and CREATOR must stay in step field by field.
 */
package com.quanevia.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset track the uri is the file name inside the playlist's
 * asset folder; for every other kind it is an http(s) address. Travels in bundles and intents
 * (the ringtone service, saved instance state), hence Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in a screen's _track_types string-array (the constant's
     * name). A PLAYLIST entry is the address of a playlist file that the playlist manager expands
     * into its tracks; it never stays in a built playlist.
     */
    public enum TrackType {
        /**
         * Parsed from the array by name, so renaming a constant breaks screens that use the old
         * spelling.
         */
        ASSET, REMOTE, STREAM, PLAYLIST;

        /** A live stream has no end and no length, so it is neither cached nor seekable. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Compared by isSameTrack, and used as the key of the audio cache index.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    /**
     * artist, album and year stay null after construction until filled in; only empty() sets them
     * to "".
     */
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder for "no track": empty strings, never null fields. */
    public static AudioItem empty() {
        // REMOTE is just a placeholder type here; the empty uri names no file.
        AudioItem item = new AudioItem("", "", "", TrackType.REMOTE);
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    /** Both null, or the same track (see isSameTrack). */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // a == b covers both nulls and the same object; a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    /** The same track is the same address; titles and descriptions may differ between copies. */
    public boolean isSameTrack(AudioItem other) {
        // A null uri equals only another null uri.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Shipped inside the app, opened from the assets. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Reached over the network (a remote file or a live stream); its address can be shared. */
    public boolean isRemote() {
        // A STREAM counts as remote here, yet isCacheable below excludes it.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** Only a remote file can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written order is the read order in CREATOR; changing one means changing the other.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is stored as its constant name and restored with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in written order. The type is set afterwards because it is written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A name that is not a TrackType constant throws IllegalArgumentException.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
