/*
 * Relays playlist lookups for one audio item to the player: each result goes, together with that
 * item, to showTrackInfo, and a failing uri is kept on the player only for two error codes.
 */
package com.ixlerel.dev5820.app713352;

final class AudioPlayerDownloadListener implements PlaylistCallbacks.PlaylistListener {

    /**
     * Fixed at construction and paired with every result.
     */
    final AudioItem item;
    final Audioplayer_1588357518_9458f2da22 player;


    AudioPlayerDownloadListener(Audioplayer_1588357518_9458f2da22 player, AudioItem playlistItem) {
        this.player = player;
        item = playlistItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 store the uri on the player. Other errors are dropped.
        if (errorCode == PlaylistCallbacks.ERROR_NOT_STATUS_PAGE || errorCode == PlaylistCallbacks.ERROR_NO_PAGE)
            player.lastBadHtml = uri;
    }
}
