package com.valdanor.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    /**
     * The app's versionName, or null when the package manager does not know the app.
     */
    public static String getVersionName(Context context) {
        try {
            // versionName itself can also be null when the app declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
