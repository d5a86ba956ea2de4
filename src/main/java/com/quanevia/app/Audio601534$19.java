package com.quanevia.app;

import android.widget.Toast;

final class Audio601534$19
  implements Runnable
{
  final Audio601534 audio;
  
  Audio601534$19(Audio601534 paramAudio601534)
  {
    this.audio = paramAudio601534;
  }
  
  /**
   * Closes dialog 3 and shows a long toast saying track info could not be loaded.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
