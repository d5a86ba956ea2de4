package com.quanevia.app;

final class Audioplayer_1582583957_b5eb2fb580$18 implements Runnable
{
    final Audioplayer_1582583957_b5eb2fb580 audioplayer;
    final AudioItem item;

    Audioplayer_1582583957_b5eb2fb580$18(Audioplayer_1582583957_b5eb2fb580 Audioplayer_1582583957_b5eb2fb580, AudioItem audioitem)
    {
        audioplayer = Audioplayer_1582583957_b5eb2fb580;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog with only the item's name and path filled in.
        audioplayer.removeDialog(3);
        Audioplayer_1582583957_b5eb2fb580.access$5300(audioplayer);
        // Unlike the track-info callback, access$5500 runs here before the fields are set.
        Audioplayer_1582583957_b5eb2fb580.access$5500(audioplayer);
        audioplayer.infoName = item.name;
        audioplayer.infoArtist = "";
        audioplayer.infoTitle = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoExtra = "";
        audioplayer.infoPath = item.path;
        Audioplayer_1582583957_b5eb2fb580.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
}
