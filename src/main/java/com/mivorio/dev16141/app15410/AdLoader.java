package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fills an ad slot through the app's ad provider; a slot that gets no ad is hidden.
 */
final class AdLoader {
    private static final AdProvider provider = new NullAdLoader();

    static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement, boolean suppressAdMob) {
        if (adLayout != null && (suppressAdMob || !provider.placeAd(activity, adLayout, placement.ordinal()))) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No interstitial ad is shown: runs then at once. */
    static void showInterstitialThen(Activity activity, Runnable then) {
        then.run();
    }
}
