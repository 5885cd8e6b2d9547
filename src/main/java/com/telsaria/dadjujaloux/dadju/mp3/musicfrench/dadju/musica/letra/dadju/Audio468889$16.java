package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Routes stream events from the client to the owning screen for the item given at construction.
 */
final class Audio468889$16 implements IAudioTrackInfoLoader {
	final Audio468889 owner;

	Audio468889$16(final Audio468889 owner, final AudioItem paramSongItem) {
		this.owner = owner;
		item = paramSongItem;
	}

	final AudioItem item;

	@Override
	public final void onInfoLoaded(AudioTrackInfo paramShoutcastInfo, String html) {
		// A failed or empty lookup records the URL so later requests skip the network.
		if (paramShoutcastInfo == null || paramShoutcastInfo == AudioTrackInfo.empty())
			onMessage(this.item.url, -1);
		this.owner.showTrackInfo(this.item, paramShoutcastInfo);
	}

	public final void onMessage(String paramString, int paramInt) {
		// Codes -3 and -1 both record the failed stream's URL as the one not to look up again;
		// all other codes are ignored.
		if (paramInt == -3)
			this.owner.lastBadHtml = paramString;
		else if (paramInt == -1)
			this.owner.lastBadHtml = paramString;
	}
}
