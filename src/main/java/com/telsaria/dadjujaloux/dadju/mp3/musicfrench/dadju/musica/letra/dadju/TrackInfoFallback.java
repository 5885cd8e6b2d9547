/*
 * Clears the owner's pending fetch task and marker, blanks the tag fields, and resets scrolling,
 * so dialog 2 is built from the item's own title and description.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Fallback that opens dialog 2 with only the title and description when no track details are
 * available.
 */
final class TrackInfoFallback implements Runnable {
	TrackInfoFallback(final Audio468889 owner, final AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	final Audio468889 owner;

	final AudioItem item;

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.gettingTrackInfo = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// Set after every field has been filled, just before the dialog is requested.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
