/*
 * Turns a dashboard entry into an action. The String overload loads the named class and starts it
 * as an activity when it extends Activity; otherwise it builds an instance and calls its
 * runIntent(Context). The Intent overload just starts the intent it is given.
 */
package com.mivorio.dev16141.app15410;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a dashboard entry: an activity, with a shared element transition from the views it is
 * given, or an action class whose runIntent(Context) is run.
 */
final class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    static void launch(Activity activity, String className, String title, Pair[] sharedElements) {
        Class<?> target;
        try {
            target = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "No screen " + className + " for " + title);
            return;
        }
        // A class that is not an activity needs a public no-argument constructor and a public
        // runIntent(Context); any reflective failure surfaces as an IllegalStateException.
        if (!Activity.class.isAssignableFrom(target)) {
            try {
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        List<android.util.Pair<View, String>> pairs = new ArrayList<>();
        for (Pair pair : sharedElements) {
            // Pairs without a view are left out, so only views that exist take part in the
            // transition.
            if (pair.first != null) {
                pairs.add(pair);
            }
        }
        // With no pair left, the options are null and the activity starts with no shared element
        // transition.
        Bundle options = pairs.isEmpty() ? null : ActivityOptions.makeSceneTransitionAnimation(
                activity, pairs.toArray(new android.util.Pair[0])).toBundle();
        activity.startActivity(new Intent(activity, target), options);
    }
}
