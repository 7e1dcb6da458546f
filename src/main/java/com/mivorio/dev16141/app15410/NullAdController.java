/*
 * Every override returns false or zero, so placeAd reports nothing placed, and shouldShowAd and
 * canShowOn decline for any activity, view or placement.
 */
package com.mivorio.dev16141.app15410;

// Ad provider that never shows anything.
public final class NullAdController extends AdProvider {
    @Override public final boolean placeAd(android.app.Activity activity, android.view.ViewGroup container, int placement) { return false; }
    @Override protected final boolean shouldShowAd() { return false; }
    @Override protected final int getAdType() { return 0; }
    @Override protected final boolean canShowOn(android.app.Activity activity, android.view.View view) { return false; }
}
