package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens an episode screen once the interstitial shown before it is done.
 */
final class EpisodeLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
