package com.pelvario.lagudandoa.katolikofflinemp3;

        final class Audio347951$17 implements TrackInfoListener {
            
            Audio347951$17(com.pelvario.lagudandoa.katolikofflinemp3.Audio347951 audio, com.pelvario.lagudandoa.katolikofflinemp3.AudioItem audioitem) {
                super();
                this$0 = audio;
                val$item = audioitem;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                // Dialog 3 is removed, not just dismissed, so showing it again builds a fresh
                // instance.
                this$0.removeDialog(3);
                Audio347951.access$5100(this$0);
                this$0.trackInfoTitle = val$item.title;
                // A null trackInfo clears artist, album and year to empty strings instead of
                // keeping the previous track's values.
                if (trackInfo != null) {
                    this$0.trackInfoArtist = trackInfo.artist;
                    this$0.trackInfoAlbum = trackInfo.album;
                    this$0.trackInfoYear = trackInfo.year;
                } else {
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                // Always reset here so a Shoutcast value from an earlier item never carries over.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$item.description;
                Audio347951.access$4900(this$0);
                this$0.showingTrackInfo = true;
                Audio347951.access$5300(this$0);
                this$0.showDialog(2);
            }

            final AudioItem val$item;
            final com.pelvario.lagudandoa.katolikofflinemp3.Audio347951 this$0;
        }
