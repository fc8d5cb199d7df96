/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast fields left empty; it follows the same dialog steps as the
 * TrackInfoCallbacks path.
 */
package com.ixlerel.dev5820.app713352;

final class Audioplayer_1588357566_aade0131a1$18
        implements Runnable
{
    final Audioplayer_1588357518_9458f2da22 player;
    final AudioItem item;

    Audioplayer_1588357566_aade0131a1$18(final Audioplayer_1588357518_9458f2da22 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
        this.player.clearTrackInfoState();
        // Unlike the TrackInfoCallbacks path, this update runs before the fields are filled and
        // before showingTrackInfo is set.
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoFields();
        this.player.showingTrackInfo = true;
        // The progress dialog was removed first, so only the info dialog stays open.
        this.player.showDialog(Audioplayer_1588357518_9458f2da22.DIALOG_TRACK_INFO);
    }
}
