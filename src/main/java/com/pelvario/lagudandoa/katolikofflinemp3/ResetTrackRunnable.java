/*
 * Fills the track info fields of an Audio348107 from an AudioItem with every tag left empty, then
 * swaps GET_TRACK_INFO_DIALOG for TRACK_INFO_DIALOG.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

final class ResetTrackRunnable implements Runnable {

	final Audio348107 audio;
	final AudioItem item;


	ResetTrackRunnable(Audio348107 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Shows the file info dialog without any tag information
	@Override
	public final void run() {
		audio.removeDialog(Audio348107.GET_TRACK_INFO_DIALOG);
		audio.resetTrackMetadata();

		audio.setAudioControlsState();
		audio.infoFileName = item.uri;
		audio.infoTagTitle = "";
		audio.infoTagArtist = "";
		audio.infoTagAlbum = "";
		audio.infoComment = "";
		audio.infoTitle = item.title;

		audio.resetTextFields();
		// Set after the fields are filled and before showDialog, the same order TrackInfoCallback
		// uses.
		audio.trackInfoReady = true;
		audio.showDialog(Audio348107.TRACK_INFO_DIALOG);
	}
}
