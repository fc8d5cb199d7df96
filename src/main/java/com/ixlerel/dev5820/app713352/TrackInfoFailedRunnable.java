/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev5820.app713352;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audioplayer_1588357518_9458f2da22 player;

	TrackInfoFailedRunnable(final Audioplayer_1588357518_9458f2da22 player) {
		super();
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(Audioplayer_1588357518_9458f2da22.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(
				player,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
