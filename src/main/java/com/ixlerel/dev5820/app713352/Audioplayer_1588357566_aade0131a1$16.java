package com.ixlerel.dev5820.app713352;

final class Audioplayer_1588357566_aade0131a1$16
        implements PlaylistCallbacks.PlaylistListener {
    final Audioplayer_1588357518_9458f2da22 outer;
    final AudioItem item;

    Audioplayer_1588357566_aade0131a1$16(
            Audioplayer_1588357518_9458f2da22 audioplayer, AudioItem item) {
        this.outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 keep the html on the outer object; all other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
