package com.ixlerel.dev5820.app713352;

import android.widget.Toast;

final class Audioplayer_1588357566_aade0131a1$19
        implements Runnable
{
    final Audioplayer_1588357518_9458f2da22 player;

    Audioplayer_1588357566_aade0131a1$19(final Audioplayer_1588357518_9458f2da22 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // Closes the progress dialog and reports the failure in a long toast; no track fields are changed.
        this.player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
