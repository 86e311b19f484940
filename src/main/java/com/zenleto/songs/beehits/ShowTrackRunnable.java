package com.zenleto.songs.beehits;

/**
 * Shows the track info dialog with only the item's title and description, without fetched info.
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
		owner.removeDialog(Audio596992.DIALOG_TRACK_INFO_PROGRESS);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio596992.DIALOG_TRACK_INFO);
	}
}
