package com.mivorio.dev16141.app15410;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URIs that links are handed to other apps with.
 */
final class IntentBuilder {

    /**
     * The link's URI for an intent to the handler kind target: the scheme normalised, the rest
     * kept.
     */
    static Uri buildUri(Uri uri, int target) {
        return uri.normalizeScheme();
    }

    /**
     * The tel: URI that dials number.
     */
    static Uri buildUri(String number, int target) {
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The URI an outside app opens for uri: the data of an intent: URI, else uri itself.
     */
    static Uri toExternalUri(Uri uri) throws URISyntaxException {
        return "intent".equals(uri.getScheme()) ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData() : uri;
    }
}
