package com.ixlerel.dev5820.app713352;

final class AudioPlayerTrackInfoCallback implements TrackInfoTask.TrackInfoCallbacks {
    final AudioItem item;
    final Audioplayer_1588357518_9458f2da22 player;

    AudioPlayerTrackInfoCallback(Audioplayer_1588357518_9458f2da22 player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoAvailable(TrackInfoResult info) {
        // The progress dialog is replaced by the info dialog once track info arrives.
        this.player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        this.player.clearTrackInfoState();
        this.player.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year empty rather than null. Title and description always
        // come from the item.
        if (info != null) {
            this.player.trackInfoArtist = info.getArtist();
            this.player.trackInfoAlbum = info.getAlbum();
            this.player.trackInfoYear = info.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // All fields are set before refreshTrackInfoFields() is called, and the shoutcast text is always cleared.
        this.player.refreshTrackInfoFields();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(Audioplayer_1588357518_9458f2da22.DIALOG_TRACK_INFO);
    }
}
