package com.alvifen.sihr;

import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, sets up the action bar (with Up only when a
 * parent screen can be reached) and hands the toolbar theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent screens exists in this app.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) { return false; }
            for (String className : classNames) {
                String name = activity.getPackageName() + "." + className;
                // The activity itself is no parent of its own.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app
                    }
                }
            }
            return false;
        }
    }

    private static final ParentChecker parentChecker = new ParentChecker();

    /** Sets the activity's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** The toolbar's colours are handed on once the subclass has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            ContextWrapper toolbarContext = new ContextThemeWrapper(this, toolbarTheme);
            int primaryColor = ThemeUtils.getColor(toolbarContext, R.attr.colorPrimary);
            int primaryDarkColor = ThemeUtils.getColor(toolbarContext, R.attr.colorPrimaryDark);
            if (getHandleCustomWindowColor() && primaryDarkColor != -1 && Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(primaryDarkColor);
            }
            onToolbarSwatchReady(primaryColor, primaryDarkColor);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called with the toolbar theme's primary and dark primary colours (-1 when the theme has none). */
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether this screen colours the status bar with the toolbar theme's dark colour. */
    protected boolean getHandleCustomWindowColor() { return true; }

    protected boolean isDetailActivity() { return false; }

    protected boolean isToolbarEnabled() { return true; }

    /** Class names, relative to the package, of the screens that lead to this one. */
    public String[] getParentClassNamesArray() { return new String[0]; }

    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

    protected String getActivityTypeForAnalytics() { return getClass().getSimpleName(); }
}
