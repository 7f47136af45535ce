package com.pelvario.lagudandoa.katolikofflinemp3;

import android.widget.Toast;

        /**
         * Failure path: drops dialog 3 and shows a toast instead of the track-info dialog.
         */
        final class Audio347952$19
            implements Runnable {

            @Override
            public final void run() {
                this$0.removeDialog(3);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
            }

            Audio347952$19(com.pelvario.lagudandoa.katolikofflinemp3.Audio347952 audio) {
                super();
                this$0 = audio;
            }

            final com.pelvario.lagudandoa.katolikofflinemp3.Audio347952 this$0;
        }
