/*
 * Drops dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio468889 owner;

	TrackInfoFailure(final Audio468889 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.could_not_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
