package com.pelvario.lagudandoa.katolikofflinemp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio348107 audio;


	TrackInfoErrorRunnable(Audio348107 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The info fields stay untouched; a toast replaces dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
