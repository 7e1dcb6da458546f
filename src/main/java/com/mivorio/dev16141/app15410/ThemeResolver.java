package com.mivorio.dev16141.app15410;

import android.content.Context;

import java.util.Arrays;

/**
 * Finds a screen among the dashboard's screens.
 */
final class ThemeResolver {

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
