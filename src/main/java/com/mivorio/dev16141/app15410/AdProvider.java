package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places an ad of one kind into a container.
 */
public abstract class AdProvider {
    public abstract boolean placeAd(Activity activity, ViewGroup container, int placement);

    protected abstract boolean shouldShowAd();

    protected abstract int getAdType();

    protected abstract boolean canShowOn(Activity activity, View view);
}
