/*
 * Keeps a fixed list of AudioItem tracks, a current list position, and an order array that maps
 * play positions to list positions for SHUFFLE mode. step() and shuffle() move through and rebuild
 * that array. hasSameOrder() and PlaylistFile compare and store it. The array is sized once in the
 * constructor and must hold exactly one entry per track, since all of these index it by play
 * position. The cancellable classes keep a state field whose CANCELLED value is final, so another
 * thread can stop a build or load between steps.
 */
package com.quanevia.app;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with a current track and the play modes. Positions (getItem,
 * getCurrentIndex, isCurrentIndex) are list positions as the screens show them; the play order
 * behind advance and previous follows the list, or in SHUFFLE mode the order made by shuffle().
 *
 * A screen builds its playlist with PlaylistBuilder from its four string-arrays; a playlist manager
 * expands one with PlaylistExpander (fetching the tracks of expandable entries) and stores it with
 * PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * advance() does not read its reason, so every value moves the same way.
     */
    public enum AdvanceReason { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    /** The owning screen's class name. */
    public String id;
    /** The playlist key, e.g. "Audio601414/playlist_4"; also the asset folder of its tracks. */
    public String name;
    /** Asset sub-folder of the ASSET tracks; empty or null = the assets' root. */
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String imageName;
    public String language;
    public String type;
    public String baseUrl;
    public String contextPath;
    public String playlistUrl;
    public String cacheDir;
    /**
     * Saved and restored by PlaylistFile. It stays 1.0 unless the expander sets another value.
     */
    public float volume = 1.0f;
    public boolean autoplay;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write this field, so a reloaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed in is kept, not copied. Nothing here adds or removes tracks, so its size
     * stays the length of order.
     */
    private final List<AudioItem> items;
    /** The SHUFFLE play order: order[k] is the list position played k-th. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so getCurrentItem
     * returns null for an out-of-range value.
     */
    private int currentIndex = -1;
    /** When the tracks were expanded (0 = never); a save keeps it, so a reloaded copy still ages. */
    long expandedTime;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // folder starts equal to name. PlaylistExpander.build and fromJson then replace it with
        // their own value.
        this.folder = name;
        this.items = items;
        // This is the identity order, so SHUFFLE mode plays in list order until shuffle() is
        // called.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Called by the screens before they compare their playlist with the service's one. A playlist
     * needs no shared set-up, so there is nothing to do.
     */
    public static void prepare() {
    }

    /** True when a PLAYLIST entry (an address to expand) is among the screen's tracks. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop stops at the shorter array. valueOf throws IllegalArgumentException for a type
        // name that TrackType lacks.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at a list position, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so asking about -1 gives false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The list position of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This compares references, so another object with the same address is not found;
            // indexOfUri matches by address instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The list position of the first track with this address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A manual step past the last track wraps to the first;
     * with no current track it starts at the first.
     */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        step(-1);
    }

    private void step(int delta) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        // In SHUFFLE mode the current list position is first found in order. The step is then
        // taken in play order, and the result is mapped back to a list position.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int pos = shuffled ? positionInOrder(currentIndex) : currentIndex;
        // With no current track, a step back starts from 0, so (0 - 1 + n) % n picks the last
        // position. A step forward from -1 gives (-1 + 1 + n) % n = 0, the first.
        if (pos < 0 && delta < 0) {
            pos = 0;
        }
        // Adding n keeps the sum non-negative before %, since delta is 1 or -1. With n = 3,
        // forward from 2 gives 0 and back from 0 gives 2.
        pos = (pos + delta + n) % n;
        currentIndex = shuffled ? order[pos] : pos;
    }

    /**
     * A linear search that returns -1 only for an index not in order, such as -1 when no track is
     * current.
     */
    private int positionInOrder(int index) {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track, if there is one. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        // List positions are shuffled, not the items, so each track keeps its list position and
        // only the play order changes.
        Collections.shuffle(positions, new Random());
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove() drop the value currentIndex rather than the element
            // at that position. Example with 4 tracks and current 2: a shuffled [3, 2, 0, 1]
            // becomes [3, 0, 1] and then [2, 3, 0, 1].
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        // positions holds one entry per track, which matches the length of order.
        for (int k = 0; k < order.length; k++) {
            order[k] = positions.get(k);
        }
    }

    /** True when the other playlist plays the same tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the loop below never indexes past the other playlist's
        // tracks.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < order.length; k++) {
            // This compares the k-th played track of each playlist. The same tracks in a different
            // shuffle give false. In SEQUENTIAL mode the stored order array is still what is
            // compared.
            if (!items.get(order[k]).isSameTrack(other.items.get(other.order[k]))) {
                return false;
            }
        }
        return true;
    }

    /** The same screen's playlist (same owner and key), whatever its tracks; other may be null. */
    public boolean isSameAs(Playlist other) {
        // The ids and the names must each be equal, with null equal only to null.
        return other != null && same(id, other.id) && same(name, other.name);
    }

    /** The very same object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int i) {
        // Returns "" for a null or short array. With two titles and three files, the third track
        // gets an empty title.
        return values != null && i < values.length ? values[i] : "";
    }

    /**
     * Screen-side builder: the tracks come from the screen's string-arrays as they are (a screen
     * uses it for the tracks only when none of them needs expanding), or none at all for the
     * template playlist handed to the manager's EXPAND.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Filled by fromResources; repeated calls append more tracks.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // types needs at least as many entries as files. The title and description arrays
                // may be shorter.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The list is copied so that later fromResources calls on this builder leave a built
            // playlist unchanged. No shuffle is made here, so order stays the identity.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Manager-side builder: turns the four string-arrays into tracks on the manager's worker
     * thread. A PLAYLIST entry is fetched over HTTP as an M3U file (one address per line; "#EXTINF:
     * secs,title" lines name the next track; other "#" lines are skipped; relative addresses are
     * resolved against the playlist's address) and replaced by its tracks. build() returns null
     * when an entry cannot be fetched or the expansion was cancelled.
     */
    public static class PlaylistExpander {
        /**
         * The state is PENDING until build starts, RUNNING while it works, and DONE after.
         * CANCELLED can be set at any time and moveTo never leaves it.
         */
        private enum Step { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String author;
        public String genre;
        public String imageName;
        public String language;
        public String folder;
        public String type;
        public String baseUrl;
        public String contextPath;
        public String playlistUrl;
        /**
         * Ends up in the playlist's cacheDir field.
         */
        public String cacheDirUrl;
        public float volume = 1.0f;
        public boolean autoplay;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String id;
        private final String name;
        /**
         * Stays empty until addTracks, so building a bare expander gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * volatile so that the unsynchronized readers see a cancel made on another thread.
         */
        private volatile Step step = Step.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = name;
        }

        /**
         * The arrays are kept as passed, not copied. types must be at least as long as files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            // A cancel before build starts gives null without any fetching.
            if (!moveTo(Step.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            // Cancellation is checked before each entry, and fetchTracks also checks between
            // lines.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                if (trackType == AudioItem.TrackType.PLAYLIST) {
                    try {
                        fetchTracks(files[i], at(descriptions, i), items);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The state becomes DONE, not CANCELLED, so isCancelled stays false after
                        // a failed fetch. The caller still gets null.
                        moveTo(Step.DONE);
                        return null;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
                }
            }
            // This catches a cancel that came while the last entries were being fetched. The loop
            // may have stopped early with a partial list, and that list is dropped here.
            if (!moveTo(Step.DONE)) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            // Recorded so that PlaylistFile.save writes the expansion time rather than the time of
            // the save.
            playlist.expandedTime = System.currentTimeMillis();
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.imageName = imageName;
            playlist.language = language;
            playlist.type = type;
            playlist.baseUrl = baseUrl;
            playlist.contextPath = contextPath;
            playlist.playlistUrl = playlistUrl;
            playlist.cacheDir = cacheDirUrl;
            playlist.volume = volume;
            playlist.autoplay = autoplay;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private void fetchTracks(String address, String description, List<AudioItem> items) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + connection.getResponseCode());
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    // An EXTINF line without a comma falls through and, since it starts with "#",
                    // is skipped.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        // The title is everything after the first comma, so "#EXTINF:120,Song"
                        // gives "Song".
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(url, line).toString();
                        if (title == null) {
                            // Without an EXTINF title, the text after the last "/" is used, such
                            // as "b.mp3".
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, AudioItem.TrackType.REMOTE));
                        // Reset so that a title names only the next address.
                        title = null;
                    }
                }
            } finally {
                // Also runs on a non-200 answer and when a cancel ends the loop.
                connection.disconnect();
            }
        }

        /**
         * Synchronized with cancel(), so a cancel cannot be overwritten by a change made between
         * the check and the write.
         */
        private synchronized boolean moveTo(Step next) {
            if (step == Step.CANCELLED) {
                return false;
            }
            step = next;
            return true;
        }

        /**
         * Only the state changes here. A blocking read carries on, and the build stops at its next
         * check.
         */
        public synchronized void cancel() {
            step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        /** Made but not yet building. */
        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files (Context.openFileOutput), with the time
     * its tracks were expanded (or, for a playlist never expanded, the time it was written), so
     * the screens' re-saves do not make an old expansion look fresh. load() throws FileNotFoundException for a missing file and IOException for
     * one it cannot read or parse. Setting state to CANCELLED (from any thread) stops a load.
     */
    public static class PlaylistFile {
        public enum FileState { NEW, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so the read loop sees a CANCELLED set on another thread.
         */
        public volatile FileState state = FileState.NEW;
        /** When the saved tracks were expanded (see above), in epoch milliseconds. */
        public long timestamp;
        /**
         * Set by the constructor for save(), or by a successful load().
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            // When already cancelled, load returns without reading or throwing and leaves playlist
            // as it was.
            if (!moveTo(FileState.READING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked between reads of up to 8192 bytes.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns quietly. The state stays CANCELLED and createPlaylist
                // still gives the previous value.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required. If it is missing, the JSONException below turns it into
                // an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // Carries the saved expansion time over, so the reloaded copy keeps aging from it.
                playlist.expandedTime = timestamp;
                moveTo(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(FileState.FAILED);
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // The return value is ignored, so a save goes ahead even when the state is CANCELLED,
            // and that state stays afterwards.
            moveTo(FileState.WRITING);
            try {
                timestamp = playlist.expandedTime != 0 ? playlist.expandedTime : System.currentTimeMillis();
                // Encoding finishes before openFileOutput, which replaces the existing file. A
                // JSONException here, such as from a NaN volume, therefore leaves the old file in
                // place.
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                moveTo(FileState.DONE);
            } catch (JSONException e) {
                moveTo(FileState.FAILED);
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                moveTo(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(). */
        public Playlist createPlaylist(Context context) {
            // Null for a PlaylistFile made without a playlist whose load has not succeeded. The
            // context is not used.
            return playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        private synchronized boolean moveTo(FileState next) {
            // The same rule as the expander's: once CANCELLED, the state never changes.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * FIELDS and fieldValues must name the same fields in the same order, because toJson pairs
         * them by index.
         */
        private static final String[] FIELDS = { "id", "name", "folder", "description", "author", "genre",
            "imageName", "language", "type", "baseUrl", "contextPath", "playlistUrl", "cacheDir" };

        private static String[] fieldValues(Playlist p) {
            return new String[] { p.id, p.name, p.folder, p.description, p.author, p.genre, p.imageName,
                p.language, p.type, p.baseUrl, p.contextPath, p.playlistUrl, p.cacheDir };
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            String[] values = fieldValues(p);
            for (int i = 0; i < FIELDS.length; i++) {
                // putOpt leaves out null values, so fromJson's optString with a null fallback
                // gives null back. An empty string survives as "".
                json.putOpt(FIELDS[i], values[i]);
            }
            json.put("volume", p.volume);
            json.put("autoplay", p.autoplay);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // Saved as it is, -1 included.
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (int k = 0; k < p.items.size(); k++) {
                AudioItem item = p.items.get(k);
                JSONObject track = new JSONObject();
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.putOpt("artist", item.artist);
                track.putOpt("album", item.album);
                track.putOpt("year", item.year);
                track.put("type", item.type.name());
                // order[k] is the list position played k-th, stored beside track k. fromJson puts
                // it back at the same k, so the array round-trips even though the value does not
                // describe track k.
                track.put("order", p.order[k]);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int k = 0; k < tracks.length(); k++) {
                JSONObject track = tracks.getJSONObject(k);
                // Missing optional keys read as null. A missing or unknown "type" throws, which
                // load turns into an IOException.
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // The constructor sets id, name and folder to null here, and they are filled in from
            // the JSON below.
            Playlist p = new Playlist(null, null, items);
            for (int k = 0; k < tracks.length(); k++) {
                // The values are not checked against the track count. A missing "order" throws
                // JSONException.
                p.order[k] = tracks.getJSONObject(k).getInt("order");
            }
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.genre = json.optString("genre", null);
            p.imageName = json.optString("imageName", null);
            p.language = json.optString("language", null);
            p.type = json.optString("type", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.contextPath = json.optString("contextPath", null);
            p.playlistUrl = json.optString("playlistUrl", null);
            p.cacheDir = json.optString("cacheDir", null);
            // volume, autoplay, both modes and currentIndex are required. Any of them missing
            // fails the whole load.
            p.volume = (float) json.getDouble("volume");
            p.autoplay = json.getBoolean("autoplay");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }
}
