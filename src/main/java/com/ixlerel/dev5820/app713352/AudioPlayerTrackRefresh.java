package com.ixlerel.dev5820.app713352;

final class AudioPlayerTrackRefresh implements Runnable {
    final AudioItem item;
    final Audioplayer_1588357248_65449f3622 the_Audioplayer_1588357248_65449f;

    AudioPlayerTrackRefresh(Audioplayer_1588357248_65449f3622 player, AudioItem item2) {
        super();
        this.the_Audioplayer_1588357248_65449f = player;
        this.item = item2;
    }

    @Override
    public final void run() {
        // Uses the same display steps as AudioPlayerTrackInfoCallback but without track info.
        // Artist, album, genre and comment are cleared.
        this.the_Audioplayer_1588357248_65449f.removeDialog(3);
        this.the_Audioplayer_1588357248_65449f.showTitle();
        // Here the start-video timer is cancelled before the fields change rather than just before
        // the dialog opens.
        this.the_Audioplayer_1588357248_65449f.cancelStartVideoTimer();
        this.the_Audioplayer_1588357248_65449f.trackTitle = this.item.title;
        this.the_Audioplayer_1588357248_65449f.trackArtist = "";
        this.the_Audioplayer_1588357248_65449f.trackAlbum = "";
        this.the_Audioplayer_1588357248_65449f.trackGenre = "";
        this.the_Audioplayer_1588357248_65449f.trackComment = "";
        this.the_Audioplayer_1588357248_65449f.trackUrl = this.item.url;
        this.the_Audioplayer_1588357248_65449f.updateInfo();
        this.the_Audioplayer_1588357248_65449f.infoDialogShown = true;
        this.the_Audioplayer_1588357248_65449f.showDialog(2);
    }
}
