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
        if (adLayout != null && !provider.placeAd(activity, adLayout, 0)) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
