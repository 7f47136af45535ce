/*
 * Passes download results for one AudioItem to Audio348107 and keeps the error message only for
 * certain error codes.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

final class TrackResultListener implements RemoteMetadataTask.DownloadListener {

	final Audio348107 audio;
	final AudioItem item;


	TrackResultListener(Audio348107 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		audio.updateTrackMessages(item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		switch(errorCode) {
		// Code -3 falls through to -1; any other code leaves trackInfoError unchanged.
		case -3:
		case -1:
			audio.trackInfoError = errorMessage;
		default:
		}
	}
}
