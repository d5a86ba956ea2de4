package com.quanevia.app;

/**
 * Listener bound to one player and one item, created for a single metadata request.
 */
final class Audioplayer_1582583957_b5eb2fb580$16 implements MetadataTask2.ItemListener
{
    final        Audioplayer_1582583957_b5eb2fb580 audioplayer;
    final        AudioItem item;

    Audioplayer_1582583957_b5eb2fb580$16 (Audioplayer_1582583957_b5eb2fb580 Audioplayer_1582583957_b5eb2fb580, AudioItem audioitem)
    {
        audioplayer = Audioplayer_1582583957_b5eb2fb580;
        item = audioitem;
    }

    @Override
    public final void onItemDetails(StreamMetadata streammetadata)
    {
        Audioplayer_1582583957_b5eb2fb580.access$3300(audioplayer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            audioplayer.metadataError = s;
        }
    }
}
