/*
 * Looks up an activity's user-visible label. It takes the class name at an index of a string array
 * resource, joins it to the app's package name and resolves that through the PackageManager. Any
 * index or component it cannot resolve gives an empty string.
 */
package com.mivorio.dev230101.app279713;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {}

    /**
     * The manifest label of the activity at that index, or "" for an index outside the array.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            // The array holds class names relative to the package, so an entry "Main" becomes
            // packageName + ".Main" before the lookup.
            return pm.getActivityInfo(new ComponentName(packageName,
                    packageName + "." + classNames[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
