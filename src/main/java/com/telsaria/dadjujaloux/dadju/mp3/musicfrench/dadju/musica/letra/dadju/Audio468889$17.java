package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Fills the owner's info fields once track details arrive and swaps dialog 3 for dialog 2.
 */
final class Audio468889$17 implements TrackInfoListener {
	final Audio468889 owner;

	Audio468889$17(final Audio468889 owner, final AudioItem paramSongItem) {
		this.owner = owner;
		item = paramSongItem;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo paramKKBoxTrackInfo) {
		this.owner.removeDialog(3);
		Audio468889.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and genre.
		if (paramKKBoxTrackInfo != null) {
			this.owner.infoArtist = paramKKBoxTrackInfo.artist;
			this.owner.infoAlbum = paramKKBoxTrackInfo.album;
			this.owner.infoGenre = paramKKBoxTrackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audio468889.access$5100(this.owner);
		// infoReady is set after every field is filled, so the dialog never shows a partial set.
		this.owner.infoReady = true;
		Audio468889.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
