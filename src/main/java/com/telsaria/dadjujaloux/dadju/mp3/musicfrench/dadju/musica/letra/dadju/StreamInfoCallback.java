package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Routes stream events from the client to the owning screen for the item given at construction.
 */
final class StreamInfoCallback implements IAudioTrackInfoLoader {
	final Audio468889 owner;

	/**
	 * The item is fixed here; every event this callback gets is reported for it.
	 */
	StreamInfoCallback(final Audio468889 owner, final AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded(AudioTrackInfo info, String html) {
		// A failed or empty lookup records the URL so later requests skip the network.
		if (info == null || info == AudioTrackInfo.empty())
			onMessage(this.item.url, -1);
		this.owner.showTrackInfo(this.item, info);
	}

	public final void onMessage(String url, int code) {
		// Codes -3 and -1 both record the failed stream's URL as the one not to look up again;
		// all other codes are ignored.
		if (code == -3)
			this.owner.lastBadUrl = url;
		else if (code == -1)
			this.owner.lastBadUrl = url;
	}
}
