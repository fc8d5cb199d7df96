package com.ixlerel.dev5820.app713352;

import android.widget.Toast;

final class AudioPlayerTrackInfoError implements Runnable {
    final Audioplayer_1588357518_9458f2da22 player;

    AudioPlayerTrackInfoError(Audioplayer_1588357518_9458f2da22 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // The progress dialog is dropped and a long toast is shown instead of the info dialog.
        this.player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
