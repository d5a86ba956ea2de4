/*
 * Checks the Playlist, AudioItem and PlaylistFile rules that the screens and the service depend
 * on, mostly on the three-track Audio601414 playlist built from resources: wrap-around stepping,
 * shuffle order, each screen's arrays and assets, parceling and saving.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** The play-order rules the screens and the service rely on, and the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio601414_track_files,
            R.array.Audio601414_track_titles, R.array.Audio601414_track_descriptions, R.array.Audio601414_track_types);
        builder.name = "Audio601414/playlist_4";
        builder.id = "Audio601414";
        return builder.build();
    }

    @Test
    public void sequentialStepsWrapAround() {
        Playlist p = playlist();
        // A new playlist has no current track (-1), and previous from there lands on the last
        // index, 2.
        assertEquals(-1, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        // Advancing from the last index wraps to 0.
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.previous();
        assertTrue(p.isCurrentIndex(0));
        assertEquals("low_a.wav", p.getCurrentItem().uri);
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndAdvanceFollowsIt() {
        Playlist p = playlist();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle is built from current index 1; with three tracks it is checked to differ
        // from list order.
        p.shuffle();
        assertFalse(p.hasSameOrder(playlist()));
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        // Three advances visit all three tracks and wrap back to the starting index 1.
        assertEquals(3, seen.size());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void onlyAudio601529ExpandsAndEveryAssetOpens() throws Exception {
        String[] screens = { "Audio601414/playlist_4", "Audio601529/playlist_2", "Audio601534/playlist_5", "Audio601545/playlist_3" };
        for (String folder : screens) {
            String screen = folder.substring(0, folder.indexOf('/'));
            // Array ids are looked up by name and are 0 when no such array exists.
            int types = app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName());
            int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
            assertEquals(screen.equals("Audio601529"), Playlist.hasExpandableTracks(app, types, files));
            String[] typeNames = app.getResources().getStringArray(types);
            for (int i = 0; i < typeNames.length; i++) {
                if (typeNames[i].equals("ASSET")) {
                    InputStream in = app.getAssets().open(folder + "/" + app.getResources().getStringArray(files)[i]);
                    // Each asset file must open and have more than 8000 bytes available.
                    assertTrue(in.available() > 8000);
                    in.close();
                }
            }
        }
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = playlist().getItem(2);
        // Set by hand to check that the artist crosses the parcel too.
        item.artist = "Server";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewound before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals("Server tone", copy.title);
        assertEquals("Server", copy.artist);
        assertTrue(copy.isRemote() && copy.isCacheable() && !copy.type.isLiveStream());
    }

    @Test
    public void resavingKeepsTheExpansionTime() throws Exception {
        Playlist p = playlist();
        // The playlist's expansion time of 1000 is saved as the file's timestamp; saving again
        // from the loaded playlist must keep 1000.
        p.expandedTime = 1000L;
        new Playlist.PlaylistFile(p).save(app, "kept.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "kept.json");
        new Playlist.PlaylistFile(file.createPlaylist(app)).save(app, "kept.json");
        file = new Playlist.PlaylistFile();
        file.load(app, "kept.json");
        assertEquals(1000L, file.timestamp);
    }

    @Test
    public void cancelledFileReadsNothing() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "cancelled.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Marked cancelled before load, so load reads nothing, the file does not count as failed,
        // and createPlaylist returns null.
        file.state = Playlist.PlaylistFile.FileState.CANCELLED;
        file.load(app, "cancelled.json");
        assertTrue(file.isCancelled());
        assertFalse(file.isFailed());
        assertNull(file.createPlaylist(app));
    }
}
