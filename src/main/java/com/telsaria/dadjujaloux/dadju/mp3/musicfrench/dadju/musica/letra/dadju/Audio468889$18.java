package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Fallback that opens dialog 2 with only title and path when no track details are available.
 */
final class Audio468889$18 implements Runnable {
	Audio468889$18(final Audio468889 owner, final AudioItem paramSongItem) {
		this.owner = owner;
		item = paramSongItem;
	}

	final Audio468889 owner;

	final AudioItem item;

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio468889.access$5300(this.owner);
		Audio468889.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audio468889.access$5100(this.owner);
		this.owner.infoReady = true;
		this.owner.showDialog(2);
	}
}
