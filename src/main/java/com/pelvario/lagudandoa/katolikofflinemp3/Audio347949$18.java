package com.pelvario.lagudandoa.katolikofflinemp3;

final class Audio347949$18 implements Runnable {
  final Audio347949 this$0;
  final AudioItem val$ai;

  Audio347949$18(final Audio347949 this$0, final AudioItem val$ai) {
    this.this$0 = this$0;
    this.val$ai = val$ai;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio347949.access$5100(this.this$0);
    Audio347949.access$5300(this.this$0);
    final Audio347949 activity = this.this$0;
    final AudioItem item = this.val$ai;
    activity.infoTitle = item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoExtra = "";
    this.this$0.infoDescription = item.description;
    Audio347949.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
