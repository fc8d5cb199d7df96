/*
 * Playlist callback bound to one player and one audio item: a result is passed to the player's
 * showTrackInfo together with the item, and certain error codes store the failing uri in the
 * player's lastBadHtml.
 */
package com.ixlerel.dev5820.app713352;

final class Audioplayer_1588357566_aade0131a1$16
        implements PlaylistCallbacks.PlaylistListener {
    final Audioplayer_1588357518_9458f2da22 player;
    final AudioItem item;

    Audioplayer_1588357566_aade0131a1$16(
            Audioplayer_1588357518_9458f2da22 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.player.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only codes -1 and -3 keep the uri on the player; all other codes are ignored.
        if ((errorCode == PlaylistCallbacks.ERROR_NOT_STATUS_PAGE) || (errorCode == PlaylistCallbacks.ERROR_NO_PAGE)) {
            this.player.lastBadHtml = uri;
        }
    }
}
