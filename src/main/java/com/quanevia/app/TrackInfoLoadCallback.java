package com.quanevia.app;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class TrackInfoLoadCallback implements LoadCallback {

    final Audio601414 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio601414 audio, AudioItem item) {

        super();

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onLoaded(TrackInfo ti) {

        audio.removeDialog(3);
        audio.clearResultCallback();
        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year, so values from an earlier track don't show.
        if (ti != null) {

            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;

        } else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoButtons();
        audio.showingTrackInfo = true;
        // Labels are set after showingTrackInfo and the fields, and before the dialog is shown.
        audio.setTrackInfoDialogLabels();
        audio.showDialog(2);

    }

}
