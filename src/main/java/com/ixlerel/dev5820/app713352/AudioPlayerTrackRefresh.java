package com.ixlerel.dev5820.app713352;

final class AudioPlayerTrackRefresh implements Runnable {
    final AudioItem item;
    final Audioplayer_1588357518_9458f2da22 player;

    AudioPlayerTrackRefresh(Audioplayer_1588357518_9458f2da22 player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Uses the same display steps as AudioPlayerTrackInfoCallback but without track info.
        // Artist, album, year and shoutcast are cleared.
        this.player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        this.player.clearTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields change rather than just before
        // the dialog opens.
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoFields();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1588357518_9458f2da22.DIALOG_TRACK_INFO);
    }
}
