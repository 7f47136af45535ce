package com.pelvario.lagudandoa.katolikofflinemp3;

import android.widget.Toast;

final class Audio347949$19 implements Runnable {
  final Audio347949 this$0;

  Audio347949$19(final Audio347949 activity) {
    this.this$0 = activity;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed before the toast appears. Duration 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
