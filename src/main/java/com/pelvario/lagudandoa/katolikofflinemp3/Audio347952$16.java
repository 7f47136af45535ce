package com.pelvario.lagudandoa.katolikofflinemp3;

        /**
         * Download callback bound to one AudioItem; each result goes back to the owning
         * Audio347952 together with that item.
         */
        final class Audio347952$16 implements RemoteMetadataTask.DownloadListener {
            
            Audio347952$16(com.pelvario.lagudandoa.katolikofflinemp3.Audio347952 audio, com.pelvario.lagudandoa.katolikofflinemp3.AudioItem audioitem) {
                super();
                this$0 = audio;
                val$item = audioitem;
            }

            @Override
            public final void onResult(DownloadResult downloadresult) {
                Audio347952.access$3100(this$0, val$item, downloadresult);
            }

            @Override
            public final void onError(java.lang.String s, int i) {
                // Only codes -3 and -1 keep s in lastHtml; any other code leaves the earlier
                // lastHtml unchanged.
                if (i == -3 || i == -1) {
                    this$0.lastHtml = s;
                }
            }

            final AudioItem val$item;
            final com.pelvario.lagudandoa.katolikofflinemp3.Audio347952 this$0;
        }
