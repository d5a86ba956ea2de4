package com.quanevia.app;

import android.widget.Toast;

final class Audio601529$19
  implements Runnable
{
  final Audio601529 audio;
  
  Audio601529$19(Audio601529 paramAudio601529)
  {
    this.audio = paramAudio601529;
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
