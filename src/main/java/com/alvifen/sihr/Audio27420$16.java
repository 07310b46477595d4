package com.alvifen.sihr;

final class Audio27420$16
        implements RemoteInfoLoadTask.Listener {

    final AudioItem item;
    final Audio27420 outer;

    Audio27420$16( Audio27420 audio, AudioItem audioItem ) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded( final ShoutcastMetadata metadata ) {
        Audio27420.access$3100( outer, item, metadata );
    }

    @Override
    public final void onError( final String html, final int errorStatus ) {
        // Only statuses -1 and -3 store the returned HTML on the outer activity; all other error
        // statuses are ignored.
        switch ( errorStatus ) {
            default:
                break;

            case -1:
            case -3:
                outer.lastFailedHtml = html;
                break;
        }
    }

}
