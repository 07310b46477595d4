/*
 * Stand-in for the analytics SDK (com.flurry.android), which no registry serves: it takes the calls the app
 * makes, starts a local "session" that tells the listener, and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class a {

    /** Told when a session starts. */
    public interface SessionListener {
        void onSessionStarted();
    }

    /** Session settings. */
    public static final class a_2 {
        public static SessionListener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f;
        public int g;
        public boolean h;
    }

    private static String version;
    private static String apiKey;

    private a() {
    }

    /** Records the SDK version the app was built for. */
    public static void a(String sdkVersion) {
        version = sdkVersion;
    }

    /** Starts a session for the given key and tells the listener. */
    public static void a(SessionListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
                         boolean captureUncaughtExceptions, boolean pulseEnabled, int performanceMetrics,
                         boolean includeBackgroundSessions, Context context, String key) {
        apiKey = key;
        if (listener != null) { listener.onSessionStarted(); }
    }
}
