/*
 * Fills the player's track info fields once the lookup finishes and shows the dialog. Artist,
 * album and year come from the result; title and description come from the item.
 */
package com.ixlerel.dev5820.app713352;

final class TrackInfoReadyCallback implements TrackInfoTask.TrackInfoCallbacks {

	final Audioplayer_1588357518_9458f2da22 player;
	final AudioItem item;

	TrackInfoReadyCallback(final Audioplayer_1588357518_9458f2da22 player, final AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfoAvailable(final TrackInfoResult trackInfo) {
		
		player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
		player.clearTrackInfoState();
		
		player.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.getArtist();
			player.trackInfoAlbum = trackInfo.getAlbum();
			player.trackInfoYear = trackInfo.getYear();
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		
		player.refreshTrackInfoFields();
		player.showingTrackInfo = true;
		
		// Prepared after the fields are set and refreshed, the reverse of TrackInfoDialogRunnable.
		player.prepareTrackInfoDialog();
		player.showDialog(Audioplayer_1588357518_9458f2da22.DIALOG_TRACK_INFO);
	}
}
