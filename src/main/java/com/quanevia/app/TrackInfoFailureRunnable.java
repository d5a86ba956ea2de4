package com.quanevia.app;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, using the activity as context.
 */
final class TrackInfoFailureRunnable implements Runnable {

    final Audio601414 audio;

    TrackInfoFailureRunnable(Audio601414 audio) {

        super();

        this.audio = audio;

    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
