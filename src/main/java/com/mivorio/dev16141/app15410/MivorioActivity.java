/*
 * Sets up every screen in onCreate: it applies a theme passed in the intent, lets the subclass lay
 * out the screen, then makes R.id.toolbar the action bar when enabled. After that it posts the
 * delayed ad load and the toolbar colour callback to the main looper. Start and stop go to
 * Analytics unless the screen is hidden. Up and Share are handled in onOptionsItemSelected.
 */
package com.mivorio.dev16141.app15410;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toolbar;

import java.util.Arrays;

/**
 * Base of every screen: lays out the screen through setContentView(), sets up its toolbar with
 * Up and Share, and reports its start and stop to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * True when the window supports content transitions; set in onCreate after the layout.
     */
    protected boolean useSharedElements;
    protected View toolbarView;

    /**
     * Tells whether a screen can reach its parent: true when its class is listed in its parent
     * array.
     */
    public static class ActivityParentChecker {
        public boolean isParentReachable(MivorioActivity activity, String style) {
            // True when the screen's own class name appears in its parent array; style is not
            // used.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isShareActionEnabled() {
        return false;
    }

    protected boolean isHiddenActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Told the toolbar's colour and the colour of its text once the screen is laid out; -1 for
     * the one the toolbar's theme gives.
     */
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and before any view is made, or it does not
        // apply to them.
        int themeResourceId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResourceId != 0) {
            setTheme(themeResourceId);
        }
        super.onCreate(savedInstanceState);
        Analytics.initialize(this);
        if (getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(getColor(R.color.window_background)));
        }
        // The subclass layout must include R.id.toolbar for the toolbar set-up below to run.
        setContentView();
        useSharedElements = getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            toolbarView = toolbar;
            setActionBar(toolbar);
            // setActionBar has just run, so getActionBar is not null here.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The posted work runs after onCreate returns. The isFinishing check skips it when the
        // screen closed in the meantime.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                    if (toolbarView != null) {
                        // -1 leaves the text colour to the toolbar's theme.
                        onToolbarSwatchReady(getColor(R.color.primary), -1);
                    }
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        setTitle(title);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden screen sends neither the start nor the stop, so the two stay paired.
        if (!isHiddenActivity()) {
            Analytics.onActivityStarted(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isHiddenActivity()) {
            Analytics.onActivityStopped(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isShareActionEnabled()) {
            // R.id.share is the id onOptionsItemSelected answers with the share sheet.
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ends the creation of a menu the screen inflated itself; the menu shows when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when show is true and the base class also returns true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on a screen that is not a detail screen opens the dashboard first; a detail screen
        // only finishes, going back to the screen below it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                startActivity(Dashboard_000.createIntent(this));
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.share) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared text is share_app_text with the app name filled in.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name)));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
