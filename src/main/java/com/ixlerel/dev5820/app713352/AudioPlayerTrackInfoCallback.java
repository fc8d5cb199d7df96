package com.ixlerel.dev5820.app713352;

final class AudioPlayerTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1588357248_65449f3622 the_Audioplayer_1588357248_65449f;

    AudioPlayerTrackInfoCallback(Audioplayer_1588357248_65449f3622 player, AudioItem item2) {
        super();
        this.the_Audioplayer_1588357248_65449f = player;
        this.item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is replaced by dialog 2 once track info arrives.
        this.the_Audioplayer_1588357248_65449f.removeDialog(3);
        this.the_Audioplayer_1588357248_65449f.showTitle();
        this.the_Audioplayer_1588357248_65449f.trackTitle = this.item.title;
        // A null info leaves artist, album and genre empty rather than null. Title and URL always
        // come from the item.
        if (info != null) {
            this.the_Audioplayer_1588357248_65449f.trackArtist = info.artist;
            this.the_Audioplayer_1588357248_65449f.trackAlbum = info.album;
            this.the_Audioplayer_1588357248_65449f.trackGenre = info.genre;
        } else {
            this.the_Audioplayer_1588357248_65449f.trackArtist = "";
            this.the_Audioplayer_1588357248_65449f.trackAlbum = "";
            this.the_Audioplayer_1588357248_65449f.trackGenre = "";
        }
        this.the_Audioplayer_1588357248_65449f.trackComment = "";
        this.the_Audioplayer_1588357248_65449f.trackUrl = this.item.url;
        // All fields are set before updateInfo() is called, and the comment is always cleared.
        this.the_Audioplayer_1588357248_65449f.updateInfo();
        this.the_Audioplayer_1588357248_65449f.infoDialogShown = true;
        this.the_Audioplayer_1588357248_65449f.cancelStartVideoTimer();
        this.the_Audioplayer_1588357248_65449f.showDialog(2);
    }
}
