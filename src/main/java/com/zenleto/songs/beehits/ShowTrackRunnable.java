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
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
