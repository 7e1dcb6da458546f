package com.mivorio.dev16141.app15410;

import android.net.Uri;

/**
 * Tells what kind of link a URI is and how to show it to the user.
 */
final class UriUtils {

    /**
     * True for links to a screen of this app (scheme mivorio).
     */
    static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * True for the URIs a WebView loads itself: web pages, files and about: pages.
     */
    static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    static String getDisplayString(Uri uri) {
        return Uri.decode(String.valueOf(uri));
    }

    /**
     * The text without its http(s):// prefix.
     */
    static String formatForDisplay(String text) {
        return text.replaceFirst("^https?://", "");
    }

    /**
     * The number a tel: URI dials.
     */
    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }
}
