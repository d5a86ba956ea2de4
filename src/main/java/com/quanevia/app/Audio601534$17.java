package com.quanevia.app;

final class Audio601534$17
  implements LoadCallback
{
  final Audio601534 audio;
  final AudioItem item;
  
  Audio601534$17(Audio601534 paramAudio601534, AudioItem paramAudioItem)
  {
    this.audio = paramAudio601534;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio601534.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so values from an earlier track never
    // show.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here and is never taken from the track info.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio601534.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio601534.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
