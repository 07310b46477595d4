/*
 * Preference fragment whose onCreatePreferences is final and empty, so it adds no preferences of
 * its own.
 */
package com.alvifen.sihr;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
        extends PreferenceFragmentCompat {


    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
