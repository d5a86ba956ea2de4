package com.quanevia.app;

final class Audio601534$18
  implements Runnable
{
  final Audio601534 audio;
  final AudioItem item;
  
  Audio601534$18(Audio601534 paramAudio601534, AudioItem paramAudioItem)
  {
    this.audio = paramAudio601534;
    this.item = paramAudioItem;
  }
  
  /**
   * Shows the track dialog with only title and description; every other field is cleared so stale
   * values never show.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio601534.access$5300(this.audio);
    Audio601534.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio601534.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
