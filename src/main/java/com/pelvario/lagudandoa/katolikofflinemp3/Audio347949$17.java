package com.pelvario.lagudandoa.katolikofflinemp3;

final class Audio347949$17 implements TrackInfoListener {
  final Audio347949 this$0;
  final AudioItem val$ai;

  Audio347949$17(final Audio347949 this$0, final AudioItem val$ai) {
    this.this$0 = this$0;
    this.val$ai = val$ai;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the collected fields.
    this.this$0.removeDialog(3);
    Audio347949.access$5100(this.this$0);
    this.this$0.infoTitle = this.val$ai.title;
    if (trackInfo != null) {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // infoExtra is always cleared, whatever trackInfo holds.
    this.this$0.infoExtra = "";
    this.this$0.infoDescription = this.val$ai.description;
    Audio347949.access$4900(this.this$0);
    // The flag is set before dialog 2 is shown.
    this.this$0.showingTrackInfo = true;
    Audio347949.access$5300(this.this$0);
    this.this$0.showDialog(2);
  }
}
