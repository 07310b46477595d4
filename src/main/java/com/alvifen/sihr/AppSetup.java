package com.alvifen.sihr;

import android.content.Context;

/**
 * Hands on at start what other classes need from the application.
 */
final class AppSetup {

    private AppSetup() {
    }

    static void init(Context context) {
        Context appContext = context.getApplicationContext();
        NetworkUtils.init(appContext);
        AudioCacheMap.init(appContext);
    }
}
