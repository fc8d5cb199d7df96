/*
 * Replaces the "getting track info" dialog with the track info dialog, filling only title and
 * description from the AudioItem and blanking every other field. The dialog is prepared before the
 * fields are set and refreshed.
 */
package com.ixlerel.dev5820.app713352;

final class TrackInfoDialogRunnable implements Runnable {

    final Audioplayer_1588357518_9458f2da22 player;
    final AudioItem item;

    TrackInfoDialogRunnable(final Audioplayer_1588357518_9458f2da22 player, final AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        player.clearTrackInfoState();

        player.prepareTrackInfoDialog();

        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;

        player.refreshTrackInfoFields();
        // Flag set before showDialog, so the player knows the dialog is up when it is created.
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1588357518_9458f2da22.DIALOG_TRACK_INFO);
    }
}
