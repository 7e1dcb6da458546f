/*
 * Builds on the recycler screen: it sets the window background from an optional drawable, hides Up
 * on the root dashboard, and adds an ad into contentAdLayout when the delayed ad load runs.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Dashboard screen: a grid of the screens listed by getClassNamesArray, with an optional
 * background image and an ad below the grid.
 */
public abstract class DashboardActivity extends MivorioRecyclerActivity {

    @Override
    protected abstract DashboardAdapter createAdapter();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean isRootDashboard();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An id of 0 means no drawable, so the background is set only when enabled and given an
        // id.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        if (isRootDashboard() && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base class's delayed ad work runs first either way; the dashboard ad is added only
        // when getShowAdsOnDashboard is true.
        if (getShowAdsOnDashboard()) {
            AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        }
    }
}
