package com.quanevia.app;

final class Audio601529$18
  implements Runnable
{
  final Audio601529 audio;
  final AudioItem item;
  
  Audio601529$18(Audio601529 paramAudio601529, AudioItem paramAudioItem)
  {
    this.audio = paramAudio601529;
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
    Audio601529.access$5300(this.audio);
    Audio601529.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio601529.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
