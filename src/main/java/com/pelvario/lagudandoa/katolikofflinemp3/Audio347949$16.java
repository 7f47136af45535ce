package com.pelvario.lagudandoa.katolikofflinemp3;

final class Audio347949$16 implements RemoteMetadataTask.DownloadListener {
  final Audio347949 this$0;
  final AudioItem val$ai;

  Audio347949$16(final Audio347949 this$0, final AudioItem val$ai) {
    this.this$0 = this$0;
    this.val$ai = val$ai;
  }

  @Override
  public final void onComplete(DownloadResult result) {
    Audio347949.access$3100(this.this$0, this.val$ai, result);
  }
  
  @Override
  public final void onError(final String message, final int code) {
    // Only codes -3 and -1 record the message in downloadError. Any other error code is ignored
    // here.
    if (code == -3 || code == -1) {
      this.this$0.downloadError = message;
    }
  }
}
