package com.alvifen.sihr;

import android.util.Log;

/**
 * Told by the analytics SDK when its session starts.
 */
public class FlurryListener implements com.flurry.android.a.SessionListener {

    @Override
    public void onSessionStarted() {
        Log.i("FlurryListener", "Analytics session started");
    }
}
