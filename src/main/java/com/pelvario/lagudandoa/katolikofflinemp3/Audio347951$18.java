package com.pelvario.lagudandoa.katolikofflinemp3;

        /**
         * Fallback that opens dialog 2 with only the item's title and description, leaving artist,
         * album, year and Shoutcast empty.
         */
        final class Audio347951$18
            implements Runnable {

            @Override
            public final void run() {
                // Dialog 3 is removed rather than dismissed so its next display starts from a new
                // instance.
                this$0.removeDialog(3);
                Audio347951.access$5100(this$0);
                Audio347951.access$5300(this$0);
                this$0.trackInfoTitle = val$item.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                Audio347951.access$4900(this$0);
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
            }

            Audio347951$18(com.pelvario.lagudandoa.katolikofflinemp3.Audio347951 audio, com.pelvario.lagudandoa.katolikofflinemp3.AudioItem audioitem) {
                super();
                this$0 = audio;
                val$item = audioitem;
            }

            final AudioItem val$item;
            final com.pelvario.lagudandoa.katolikofflinemp3.Audio347951 this$0;
        }
