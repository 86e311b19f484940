package com.zenleto.songs.beehits;

/**
 * Shows dialog 2 with only the item's title and description, without fetched info.
 */
final class ShowTrackRunnable implements Runnable {
	final Audio596992 owner;
	final AudioItem item;

	ShowTrackRunnable(Audio596992 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here the refresh runs before the fields are filled, unlike the callback path.
		owner.refreshTrackInfoState();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackNotes = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		owner.trackInfoRequested = true;
		owner.showDialog(2);
	}
}
