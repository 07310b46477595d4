package com.alvifen.sihr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and hides the ad container.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, ViewGroup adLayout) {
        if (adLayout != null) { adLayout.setVisibility(View.GONE); }
    }

    public static void onActivityRestart() {
    }
}
