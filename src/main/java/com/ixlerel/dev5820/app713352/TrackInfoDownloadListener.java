/*
 * Forwards a playlist result, together with the item, to player.showTrackInfo. On error, the URL
 * is kept in lastBadHtml only for the two page errors; other error codes are ignored.
 */
package com.ixlerel.dev5820.app713352;

final class TrackInfoDownloadListener implements PlaylistCallbacks.PlaylistListener {

	final Audioplayer_1588357518_9458f2da22 player;
	final AudioItem item;

	TrackInfoDownloadListener(final Audioplayer_1588357518_9458f2da22 player, final AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int status) {
		if (status == PlaylistCallbacks.ERROR_NOT_STATUS_PAGE || status == PlaylistCallbacks.ERROR_NO_PAGE) {
			player.lastBadHtml = url;
		}
	}
}
