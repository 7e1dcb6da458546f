package com.mivorio.dev16141.app15410;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads attributes of the theme that a screen is declared with.
 */
final class ThemeAttrs {

    /**
     * The theme of the manifest's activity className, or the app's theme for any other class.
     */
    static Resources.Theme themeFor(Context context, String className) {
        int themeId = context.getApplicationInfo().theme;
        try {
            int activityTheme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).theme;
            if (activityTheme != 0) {
                themeId = activityTheme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not an activity of this app: the app's theme applies.
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The resource id that attr holds in theme, or 0.
     */
    static int resolveAttr(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
    /**
     * The resource id that attr holds in the context's theme, or 0.
     */
    static int getThemeAttr(Context context, int attr) {
        return resolveAttr(context.getTheme(), attr);
    }

    /**
     * 1 for a light theme (dark text), 0 for a dark one.
     */
    static int getThemeStyle(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0 ? 1 : 0;
    }

    /**
     * The text and icon colour of a theme style from getThemeStyle.
     */
    static int getThemeColor(int style) {
        return style == 1 ? 0xDE000000 : 0xFFFFFFFF;
    }

    /**
     * The accent for a theme style: its base colour, a quarter see-through.
     */
    static int deriveColor(int style, int baseColor) {
        return (baseColor & 0x00FFFFFF) | 0xBF000000;
    }
}
