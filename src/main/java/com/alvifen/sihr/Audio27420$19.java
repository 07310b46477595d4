package com.alvifen.sihr;

import android.widget.Toast;

final class Audio27420$19 implements Runnable {

    final Audio27420 outer;

    Audio27420$19( final Audio27420 audio ) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        // Toast needs a Looper thread, so run this on the UI thread.
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
