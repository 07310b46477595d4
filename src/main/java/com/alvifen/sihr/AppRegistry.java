package com.alvifen.sihr;

/**
 * The app's shared registry, created once at start-up.
 */
public final class AppRegistry {

    static final class Holder {
        static final AppRegistry INSTANCE = new AppRegistry();
    }

    private AppRegistry() {
    }
}
