package com.quanevia.app;

/**
 * Shows dialog 2 with only the item's own title and description.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio601414 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio601414 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.clearResultCallback();
        audio.setTrackInfoDialogLabels();
        audio.trackInfoTitle = item.title;
        // Fetched fields are blanked so values from an earlier track don't show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoButtons();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }

}
