package com.alvifen.sihr;

/**
 * Base of the dashboard screens; the same frame as the other screens, without Up.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected boolean isParentReachable() { return false; }
}
