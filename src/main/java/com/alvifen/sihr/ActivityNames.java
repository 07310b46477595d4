package com.alvifen.sihr;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** The manifest label of the activity at the index, or the app's label for an unknown index. */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
