/*
 * Handles track-info results: it closes the progress dialog, clears the player's track-info state,
 * fills the fields from the result and the item, then opens the track-info dialog.
 */
package com.ixlerel.dev5820.app713352;

final class Audioplayer_1588357566_aade0131a1$17
        implements TrackInfoTask.TrackInfoCallbacks
{
    final Audioplayer_1588357518_9458f2da22 player;
    final AudioItem item;

    Audioplayer_1588357566_aade0131a1$17(final Audioplayer_1588357518_9458f2da22 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfoAvailable(final TrackInfoResult ti)
    {
        // The progress dialog is removed before the fields are rebuilt and the info dialog is shown.
        this.player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        this.player.clearTrackInfoState();
        this.player.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with only the item's title and description.
        if (ti != null)
        {
            this.player.trackInfoArtist = ti.getArtist();
            this.player.trackInfoAlbum = ti.getAlbum();
            this.player.trackInfoYear = ti.getYear();
        }
        else
        {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoFields();
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(Audioplayer_1588357518_9458f2da22.DIALOG_TRACK_INFO);
    }
}
