package com.zenleto.songs.beehits;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio596992 owner;

	TrackInfoErrorRunnable(Audio596992 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio596992.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
