package com.mivorio.dev16141.app15410;

import android.content.Context;

/**
 * Names the app that a screen belongs to.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The id of the app's label. */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label with that id, or the app's name when there is none. */
    static String getAppName(Context context, int appId) {
        return context.getString(appId > 0 ? appId : R.string.app_name);
    }
}
