package com.quanevia.app;

import android.widget.Toast;

final class Audioplayer_1582583957_b5eb2fb580$19 implements Runnable
{
    final Audioplayer_1582583957_b5eb2fb580 audioplayer;

    Audioplayer_1582583957_b5eb2fb580$19(Audioplayer_1582583957_b5eb2fb580 Audioplayer_1582583957_b5eb2fb580)
    {
        audioplayer = Audioplayer_1582583957_b5eb2fb580;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // A flag of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
