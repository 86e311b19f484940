package com.zenleto.songs.beehits;

/**
 * Forwards loader callbacks to the owning activity for one item.
 */
final class AudioLoadListener implements AudioLoader.Listener {
	final Audio596992 owner;
	final AudioItem item;

	AudioLoadListener(Audio596992 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int statusCode) {
		// Only these two status codes record the bad URL; every error still ends in the dialog.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = errorMessage;
		}
		owner.showTrackInfo(item, AudioResult.empty());
	}
}
