package com.zenleto.songs.beehits;

/**
 * Fills the owner's track fields from the fetched info and switches dialog 3 for dialog 2.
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
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
