package com.ixlerel.dev5820.app713352;

final class AudioPlayerDownloadListener implements PlaylistCallbacks.PlaylistListener {

    final AudioItem item;
    final Audioplayer_1588357518_9458f2da22 the_Audioplayer_1588357248_65449f;


    AudioPlayerDownloadListener(Audioplayer_1588357518_9458f2da22 player, AudioItem playlistItem) {
        the_Audioplayer_1588357248_65449f = player;
        item = playlistItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        // The result is passed on with the item this listener was created for.
        the_Audioplayer_1588357248_65449f.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int error_code) {
        // Only error codes -3 and -1 store the message on the player. Other errors are dropped.
        if (error_code == -3 || error_code == -1)
            the_Audioplayer_1588357248_65449f.lastBadHtml = msg;
    }
}
