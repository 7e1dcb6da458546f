package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the theme a screen runs with.
 */
final class ThemeResolver {

    /**
     * The theme resource of the activity context, as the manifest declares it.
     */
    static int resolve(Context context) {
        try {
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getApplicationInfo().theme;
        }
    }
}
