package com.ixlerel.dev5820.app713352;

final class AudioPlayerTrackInfoCallback implements TrackInfoTask.TrackInfoCallbacks {
    final AudioItem item;
    final Audioplayer_1588357518_9458f2da22 the_Audioplayer_1588357248_65449f;

    AudioPlayerTrackInfoCallback(Audioplayer_1588357518_9458f2da22 player, AudioItem item2) {
        super();
        this.the_Audioplayer_1588357248_65449f = player;
        this.item = item2;
    }

    @Override
    public final void onTrackInfoAvailable(TrackInfoResult info) {
        // Dialog 3 is replaced by dialog 2 once track info arrives.
        this.the_Audioplayer_1588357248_65449f.removeDialog(3);
        this.the_Audioplayer_1588357248_65449f.clearTrackInfoState();
        this.the_Audioplayer_1588357248_65449f.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty rather than null. Title and description always
        // come from the item.
        if (info != null) {
            this.the_Audioplayer_1588357248_65449f.trackInfoArtist = info.getArtist();
            this.the_Audioplayer_1588357248_65449f.trackInfoAlbum = info.getAlbum();
            this.the_Audioplayer_1588357248_65449f.trackInfoYear = info.getYear();
        } else {
            this.the_Audioplayer_1588357248_65449f.trackInfoArtist = "";
            this.the_Audioplayer_1588357248_65449f.trackInfoAlbum = "";
            this.the_Audioplayer_1588357248_65449f.trackInfoYear = "";
        }
        this.the_Audioplayer_1588357248_65449f.trackInfoShoutcast = "";
        this.the_Audioplayer_1588357248_65449f.trackInfoDescription = this.item.description;
        // All fields are set before refreshTrackInfoFields() is called, and the shoutcast text is always cleared.
        this.the_Audioplayer_1588357248_65449f.refreshTrackInfoFields();
        this.the_Audioplayer_1588357248_65449f.showingTrackInfo = true;
        this.the_Audioplayer_1588357248_65449f.prepareTrackInfoDialog();
        this.the_Audioplayer_1588357248_65449f.showDialog(2);
    }
}
