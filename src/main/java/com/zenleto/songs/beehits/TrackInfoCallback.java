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
		owner.trackTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and genre.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackNotes = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfo();
		// The flag is set before the state refresh so the refresh sees the request as done.
		owner.trackInfoRequested = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);
	}
}
