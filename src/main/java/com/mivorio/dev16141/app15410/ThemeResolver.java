package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Looks up the theme a screen runs with and its place among the dashboard's screens.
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

    /**
     * The position of the context's class in activity_000_classes, or -1.
     */
    static int getChannelIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName());
    }

    /**
     * The dashboard's title at index, or "" when there is none.
     */
    static String getChannelTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
