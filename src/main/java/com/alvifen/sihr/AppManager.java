package com.alvifen.sihr;

/**
 * The app's shared manager, created once at start-up.
 */
public final class AppManager {

    static final class Holder {
        static final AppManager INSTANCE = new AppManager();
    }

    private AppManager() {
    }
}
