/*
 * Gives a screen title for an index into the activity_000_classes string array by reading the
 * manifest label of the activity whose class is named there, and falls back to the application
 * label when the index is out of range or no such activity is declared.
 */
package com.mivorio.dev137436.app246205;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the activity at index in activity_000_classes; the app's label for an index
     * outside the list, such as -1.
     */
    public static String getName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                // Each entry is a class name relative to the package, so an entry "Main" in
                // package "p" becomes the component "p.Main"; flag 0 asks for no extra info.
                return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: the app's label below
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
