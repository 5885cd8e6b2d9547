package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Fills the owner's info fields once a track's tags arrive and swaps dialog 3 for dialog 2.
 */
final class TrackTagsCallback implements IAudioTrackInfoLoader {
	final Audio468889 owner;

	TrackTagsCallback(final Audio468889 owner, final AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded(AudioTrackInfo info, String html) {
		// The loading dialog 3 is closed and the finished task forgotten before any field is set.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path, whatever the result held.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// showingTrackInfo is set after every field is filled, so the dialog never shows a partial set.
		this.owner.showingTrackInfo = true;
		// gettingTrackInfo is cleared only once every field is set, just before dialog 2 opens.
		this.owner.gettingTrackInfo = null;
		this.owner.showDialog(2);
	}
}
