package com.mivorio.dev16141.app15410;

/**
 * The audio cache's global switches. No screen offers a setting for them, so caching and
 * automatic downloads are on.
 */
public final class AudioCacheSettingsHolder {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return isCacheEnabled();
    }
}
