package com.ixlerel.dev5820.app713352;

import android.widget.Toast;

final class AudioPlayerTrackInfoError implements Runnable {
    final Audioplayer_1588357518_9458f2da22 the_Audioplayer_1588357248_65449f;

    AudioPlayerTrackInfoError(Audioplayer_1588357518_9458f2da22 player) {
        this.the_Audioplayer_1588357248_65449f = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped and a long toast is shown instead of the info dialog.
        this.the_Audioplayer_1588357248_65449f.removeDialog(3);
        Toast.makeText(this.the_Audioplayer_1588357248_65449f, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
