package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

/**
 * Routes stream events from the client to the owning screen for the item given at construction.
 */
final class Audio468889$16 implements ShoutcastClient.Listener {
	final Audio468889 owner;

	Audio468889$16(final Audio468889 owner, final AudioItem paramSongItem) {
		this.owner = owner;
		item = paramSongItem;
	}

	final AudioItem item;

	@Override
	public final void onInfo(ShoutcastInfo paramShoutcastInfo) {
		Audio468889.access$3300(this.owner, this.item, paramShoutcastInfo);
	}

	@Override
	public final void onMessage(String paramString, int paramInt) {
		// Codes -3 and -1 both record the message as the stream error; all other codes are
		// ignored.
		if (paramInt == -3)
			this.owner.streamErrorMessage = paramString;
		else if (paramInt == -1)
			this.owner.streamErrorMessage = paramString;
	}
}
