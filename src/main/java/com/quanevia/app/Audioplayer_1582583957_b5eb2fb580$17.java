package com.quanevia.app;

final class Audioplayer_1582583957_b5eb2fb580$17 implements LoadCallback
{
    final        Audioplayer_1582583957_b5eb2fb580 audioplayer;
    final        AudioItem item;

    Audioplayer_1582583957_b5eb2fb580$17 (Audioplayer_1582583957_b5eb2fb580 Audioplayer_1582583957_b5eb2fb580, AudioItem audioitem)
    {
        audioplayer = Audioplayer_1582583957_b5eb2fb580;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 is shown.
        audioplayer.removeDialog(3);
        Audioplayer_1582583957_b5eb2fb580.access$5300(audioplayer);
        audioplayer.infoName = item.name;
        // With no track info, artist, title and album are blanked, so values from an earlier track
        // never show.
        if (trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoTitle = trackinfo.title;
            audioplayer.infoAlbum = trackinfo.album;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoTitle = "";
            audioplayer.infoAlbum = "";
        }
        // Cleared whether or not track info arrived.
        audioplayer.infoExtra = "";
        audioplayer.infoPath = item.path;
        Audioplayer_1582583957_b5eb2fb580.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        Audioplayer_1582583957_b5eb2fb580.access$5500(audioplayer);
        // Shown last, after every info field and trackInfoShown are set.
        audioplayer.showDialog(2);
    }
}
