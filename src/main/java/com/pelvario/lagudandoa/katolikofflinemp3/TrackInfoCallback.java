package com.pelvario.lagudandoa.katolikofflinemp3;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio348107 audio;
	final AudioItem item;


	TrackInfoCallback(Audio348107 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// If no track info was found, the file info dialog is still shown
	//  with empty tag fields
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// GET_TRACK_INFO_DIALOG is removed in every outcome. TRACK_INFO_DIALOG is shown last, after
		// the fields are filled and trackInfoReady is set.
		audio.removeDialog(Audio348107.GET_TRACK_INFO_DIALOG);
		audio.resetTrackMetadata();
		audio.infoFileName = item.uri;

		if(trackInfo != null) {
			audio.infoTagTitle = trackInfo.tagTitle;
			audio.infoTagArtist = trackInfo.artist;
			audio.infoTagAlbum = trackInfo.album;
		} else {
			// A null trackInfo gives empty tag strings rather than nulls.
			audio.infoTagTitle = "";
			audio.infoTagArtist = "";
			audio.infoTagAlbum = "";
		}
		audio.infoComment = "";
		audio.infoTitle = item.title;

		audio.resetTextFields();
		audio.trackInfoReady = true;
		audio.setAudioControlsState();
		audio.showDialog(Audio348107.TRACK_INFO_DIALOG);
	}
}
