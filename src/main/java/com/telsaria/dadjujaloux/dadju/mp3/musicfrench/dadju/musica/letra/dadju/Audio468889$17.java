package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Fills the owner's info fields once a track's tags arrive and swaps dialog 3 for dialog 2.
 */
final class Audio468889$17 implements IAudioTrackInfoLoader {
	final Audio468889 owner;

	Audio468889$17(final Audio468889 owner, final AudioItem paramSongItem) {
		this.owner = owner;
		item = paramSongItem;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded(AudioTrackInfo paramKKBoxTrackInfo, String html) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (paramKKBoxTrackInfo != null) {
			this.owner.trackInfoArtist = paramKKBoxTrackInfo.artist;
			this.owner.trackInfoAlbum = paramKKBoxTrackInfo.album;
			this.owner.trackInfoYear = paramKKBoxTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// showingTrackInfo is set after every field is filled, so the dialog never shows a partial set.
		this.owner.showingTrackInfo = true;
		this.owner.gettingTrackInfo = null;
		this.owner.showDialog(2);
	}
}
