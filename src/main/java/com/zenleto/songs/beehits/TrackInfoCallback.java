package com.zenleto.songs.beehits;

/**
 * Fills the owner's track fields from the fetched info and swaps the progress dialog for the
 * track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio596992 owner;
	final AudioItem item;

	TrackInfoCallback(Audio596992 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio596992.DIALOG_TRACK_INFO_PROGRESS);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio596992.DIALOG_TRACK_INFO);
	}
}
