package com.alvifen.sihr;

final class Audio27420$18
        implements Runnable {

    final AudioItem item;
    final Audio27420 outer;

    Audio27420$18( Audio27420 audio, AudioItem audioItem ) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the listener path but with only the item's title and
        // description. access$5300 runs here before the fields are set.
        outer.removeDialog( 3 );
        Audio27420.access$5100( outer );
        Audio27420.access$5300( outer );
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio27420.access$4900( outer );
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

}
