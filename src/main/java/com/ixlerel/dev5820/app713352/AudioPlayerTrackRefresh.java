package com.ixlerel.dev5820.app713352;

final class AudioPlayerTrackRefresh implements Runnable {
    final AudioItem item;
    final Audioplayer_1588357518_9458f2da22 the_Audioplayer_1588357248_65449f;

    AudioPlayerTrackRefresh(Audioplayer_1588357518_9458f2da22 player, AudioItem item2) {
        super();
        this.the_Audioplayer_1588357248_65449f = player;
        this.item = item2;
    }

    @Override
    public final void run() {
        // Uses the same display steps as AudioPlayerTrackInfoCallback but without track info.
        // Artist, album, year and shoutcast are cleared.
        this.the_Audioplayer_1588357248_65449f.removeDialog(3);
        this.the_Audioplayer_1588357248_65449f.clearTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields change rather than just before
        // the dialog opens.
        this.the_Audioplayer_1588357248_65449f.prepareTrackInfoDialog();
        this.the_Audioplayer_1588357248_65449f.trackInfoTitle = this.item.title;
        this.the_Audioplayer_1588357248_65449f.trackInfoArtist = "";
        this.the_Audioplayer_1588357248_65449f.trackInfoAlbum = "";
        this.the_Audioplayer_1588357248_65449f.trackInfoYear = "";
        this.the_Audioplayer_1588357248_65449f.trackInfoShoutcast = "";
        this.the_Audioplayer_1588357248_65449f.trackInfoDescription = this.item.description;
        this.the_Audioplayer_1588357248_65449f.refreshTrackInfoFields();
        this.the_Audioplayer_1588357248_65449f.showingTrackInfo = true;
        this.the_Audioplayer_1588357248_65449f.showDialog(2);
    }
}
