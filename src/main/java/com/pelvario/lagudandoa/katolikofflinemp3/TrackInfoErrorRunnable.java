package com.pelvario.lagudandoa.katolikofflinemp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio348107 audio;


	TrackInfoErrorRunnable(Audio348107 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The info fields stay untouched; a toast replaces TRACK_INFO_DIALOG.
		audio.removeDialog(Audio348107.GET_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
