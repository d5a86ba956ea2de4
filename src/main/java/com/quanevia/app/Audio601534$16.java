package com.quanevia.app;

/**
 * Forwards loaded items to the activity and keeps error text only for the two error codes below.
 */
final class Audio601534$16
  implements PlaylistListener.ItemListener
{
  final Audio601534 audio;
  final AudioItem item;
  
  Audio601534$16(Audio601534 paramAudio601534, AudioItem paramAudioItem)
  {
    this.audio = paramAudio601534;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onItemLoaded(ItemResult paramItemResult)
  {
    Audio601534.access$3300(this.audio, this.item, paramItemResult);
  }
  
  @Override
  public final void onItemError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the text in lastBadHtml; any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastBadHtml = paramString;
    }
  }
}
