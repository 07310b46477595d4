package com.alvifen.sihr;

final class Audio27420$17
        implements TrackInfoListener {

    final AudioItem item;
    final Audio27420 outer;

    Audio27420$17( Audio27420 audio, AudioItem audioItem ) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded( final TrackInfo trackInfo ) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        outer.removeDialog( 3 );
        Audio27420.access$5100( outer );
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if ( null != trackInfo ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum  = trackInfo.album;
            outer.trackInfoYear   = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
        }
        // This is always cleared here; title and description come from the item, not from the
        // loaded info.
        outer.trackInfoShoutcast    = "";
        outer.trackInfoDescription  = item.description;

        Audio27420.access$4900( outer );
        outer.showingTrackInfo = true;
        Audio27420.access$5300( outer );
        outer.showDialog( 2 );
    }

}
