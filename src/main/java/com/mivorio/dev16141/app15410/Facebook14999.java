/*
 * An Android activity that shows one WebView, starting from a bundled asset page, saved state or a
 * configured start URL, with a toolbar refresh action and a content ad. The inner web view client
 * records the current top-level URL and the last URL it handled. Connection errors therefore
 * interrupt only for the main page, and a navigation to about:blank can replay the previous link.
 * Phone, mail, map, store, SMS and app URIs are sent to external intents through helper classes.
 * Other URLs load in place or, when handleExternalSchemes is set, go to a browser. The chrome
 * client requests location permission at runtime and keeps the WebView's geolocation callback in
 * fields until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev16141.app15410;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook14999 extends MivorioActivity {
    /**
     * Both permissions are requested together with request code 1, and onRequestPermissionsResult
     * grants geolocation only if every entry in this array was granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static ActivityParentChecker parentChecker = new ActivityParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last top-level URL reported by onPageStarted, never about:blank; refresh and the retry
     * button reload it, and showConnectionErrorDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this is
     * set.
     */
    private boolean resumed;
    int themeResId = -1;
    private int pendingState = -1;
    /**
     * Chooses between the two fallback branches of handleUrl: when false, sms and smsto go to an
     * SMS intent and other URLs load in the view; when true, URLs that don't belong in the view
     * are converted and opened in a browser.
     */
    private boolean handleExternalSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * indicator if the menu is built mid-load.
     */
    private boolean pageLoading = false; // Are we currently loading a page in the web view?
    /**
     * Read once in onCreate to enable WebView geolocation and again on every prompt; while false
     * each prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied once in onCreate to built-in zoom, zoom support, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of the pending geolocation prompt, held between the permission request
     * and its result; onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current view; it does nothing when webView is null, and a missing method or a failed call is
     * caught and ignored.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook14999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the theme as not yet resolved, so a value set earlier is kept.
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Facebook14999_activity_title);

        /* Initialize session manager */
        CookieSyncManager.createInstance(this);

        // The view comes from the webview_main layout set in setContentView; the clients installed
        // next read and write this activity's fields directly.
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ActivityChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, so for a package p the path is
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21 on, mixed content follows compatibility mode and this view accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }
        // Plugins are switched on only above API level 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Every zoom-related setting follows zoomEnabled, while the on-screen zoom buttons stay
        // hidden even when pinch zoom is allowed.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if no such app
        // exists, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String downloadURL, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(downloadURL), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    BrowserUtils.openInBrowser(webView.getContext(), downloadURL);
                }

            }
        });

        // Start page priority: the navigation extra first, then saved state, then the default URL
        // resource; a null or empty extra counts as absent.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals("")) {
            // The extra is appended to the asset prefix with no separator added, so an extra of
            // "/page.html" yields the prefix followed by "/page.html".
            String url = "file:///android_asset/Facebook14999" + startPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restores the history saved by onSaveInstanceState, but only when no navigation extra
            // was given.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Facebook14999_webview_content));
        }

        // The same ad placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item doubles as the loading indicator; it is kept so page callbacks can
        // expand and collapse it. It is expanded now if a page started loading before the menu
        // existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev16141.app15410.MivorioActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev16141.app15410.MivorioActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The view is destroyed before the superclass runs, and the null lets the checks in
        // onKeyDown, refresh and invokeWebViewMethod skip it afterwards.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Loading currentUrl rather than calling reload means that after an error, when the view
        // shows about:blank, refresh retries the failed page; reload is used only before any page
        // has started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev16141.app15410.MivorioActivity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Pauses the WebView through reflection and stops cookie syncing; clearing resumed keeps
        // error dialogs from appearing while the activity is not in the foreground.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a stored prompt is handled here. Access is allowed only if the result
        // is non-empty and every entry is granted, so [GRANTED, DENIED] gives false, and so does
        // an empty result from an interrupted request.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean allowed = false;
            if (grantResults.length > 0) {
                allowed = true;
                for (int g : grantResults) {
                    if (g != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The answer is not retained, and clearing both fields afterwards stops a later result
            // from being delivered to the same prompt.
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev16141.app15410.MivorioActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and marks the activity as able
        // to show error dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved bundle carries the page history that onCreate restores when no navigation
            // extra is present.
            webView.saveState(outState);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.mivorio.dev16141.app15410.MivorioActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev16141.app15410.MivorioActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Expanding the refresh action view acts as the loading animation; onPageFinished collapses it
     * again. It is skipped if the menu has not been created yet.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    /**
     * Handles storage quota and geolocation prompts from the page, using the activity's fields for
     * pending permission state.
     */
    final class ActivityChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota grows to twice the estimated size, so an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both location permissions must already be granted to allow the origin
                // immediately; the grant is not retained, so the next prompt checks again.
                if ((ContextCompat.checkSelfPermission(Facebook14999.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(Facebook14999.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored so the permission result or the dialog below can answer this prompt
                    // later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale dialog is shown if either permission needs one. OK requests both
                    // permissions, while Cancel or dismissing the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook14999.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook14999.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String text = getString(R.string.location_permission_request);

                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook14999.this);
                        builder.setMessage(text);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook14999.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        builder.setPositiveButton(android.R.string.ok, listener);
                        builder.setNegativeButton(android.R.string.cancel, listener);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    }
                    else {
                        // Without a rationale, the request goes straight out and is answered in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Facebook14999.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // With geolocation disabled, every origin is denied without retaining the choice.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes navigations either into the WebView or out to other apps, and reports page progress
     * and errors; lastUrl lets a later about:blank navigation repeat the previous action.
     */
    final class ActivityWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or sent out, updated on most branches of handleUrl and by
         * both intent helpers.
         */
        String lastUrl = "";

        /**
         * Both error callbacks end here. Failures of sub-resources are ignored, and the page is
         * swapped for about:blank before the dialog is offered.
         */
        private void showConnectionErrorDialog(final WebView view, final String uri) {
            // If the failed URL didn't match the current URL, then the failed URL is not the top level.
            // This is a subsequent resource load failure, not the page failing to load.
            if ((currentUrl == null) || !currentUrl.equals(uri)) {
                return;
            }

            // Load a blank page to eliminate the error page download
            view.loadUrl("about:blank");
            // The dialog is raised only while the activity is resumed and not finishing; otherwise
            // the blank page stays without a prompt.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Facebook14999.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int closeType) {
                        // Try again to reload the page
                        if (currentUrl != null) {
                            // Retry reloads currentUrl, which still holds the failed page because
                            // onPageStarted never records about:blank.
                            view.loadUrl(currentUrl);
                       }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int closeType) {
                        // Cancel the dialog
                        dialog.dismiss();
                   }
                });
                builder.create().show();
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the indicator and flushes cookies to storage on every
         * finished page.
         */
        public void onPageFinished(WebView view, String uri) {
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.collapseActionView();
            }

            // Attempts to sync cache to persistent storage.
            CookieSyncManager.getInstance().sync();
            // Once the blank error page loads, the whole back history is cleared, so onKeyDown's
            // back handling falls through to the activity.
            if (uri.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Skipping about:blank keeps currentUrl on the real page, which refresh, retry and the
         * error filter all depend on.
         */
        public void onPageStarted(WebView view, String uri, Bitmap favicon) {
            if (!uri.equals("about:blank")) {
                currentUrl = uri;
            }
            pageLoading = true;
            startRefreshAnimation();
        }
        
        /**
         * Older error callback, giving the failing URL as a string; it is filtered the same way as
         * the request-based overload below.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true reports the renderer loss as handled; the destroyed view is nulled so
         * later calls skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // If the renderer is gone, destroy the WebView object.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload: the request's Uri goes straight to handleUrl without the empty-URL
            // check of the string overload.
            return handleUrl(view, request.getUrl());
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything and is still recorded as
            // lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, and false
         * to let the WebView load it. App URIs are checked first, then schemes in a fixed order,
         * then the fallback chosen by handleExternalSchemes.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!BrowserUtils.openAppUri(Facebook14999.this, uri)) {
                    // A failed app launch only shows a toast; the navigation is still consumed and
                    // recorded.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The phone number is extracted from the URI and rebuilt into a dial URI;
                // ACTION_DIAL opens the dialer without placing the call.
                startActionOrToast(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (!handleExternalSchemes) {
                // This exact asset URL loads in the view without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url)) {
                    // An about:blank navigation replays lastUrl: if lastUrl is "tel:123" the dial
                    // intent is started again, while an http URL is simply loaded in the view.
                    boolean handleLastUri = false;

                    // Try to load previous URL
                    Uri previousUri = Uri.parse(lastUrl);
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) ||
                            "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                            // The previous URL uses a scheme that is handled with an external
                            // intent, so handle it again instead of loading it in the web view.
                            handleLastUri = true;
                        }
                    }

                    if (handleLastUri) {
                        handleUrl(view, previousUri);
                    }
                    else {
                        // make sure we actually end up at the previous URL
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
            else {
                // Here URIs that belong in the view load in place, while all others are converted
                // to an external URI and opened in a browser; a missing browser gives a toast but
                // the navigation is still consumed.
                Uri actionUri = null;
                String actionUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    actionUri = IntentBuilder.toExternalUri(uri);
                    actionUrl = actionUri.toString();

                    try {
                        BrowserUtils.openInBrowser(view.getContext(), actionUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = actionUrl;
                    return true;
                }
                catch (Exception e) {
                    // Fall through and report that the URL could not be opened
                }

                // Reached only when the try block throws. The toast shows the formatted URI if it
                // belongs in the view, the converted URI if conversion succeeded, and the raw URI
                // otherwise; every path consumes the navigation.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    String toastQuery = UriUtils.formatForDisplay(UriUtils.getDisplayString(uri));
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, toastQuery), Toast.LENGTH_SHORT).show();
                }
                else if (actionUri != null) {
                    String toastQuery = UriUtils.getDisplayString(actionUri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, toastQuery), Toast.LENGTH_SHORT).show();
                    lastUrl = actionUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }
        }

        /**
         * @param action The action to be passed to the new intent
         * @param uri The uri to be used to create the new intent
         * @param errorMessageRes The message to display if the intent could not be launched
         * @return true if the activity was started
         */
        private boolean startActionOrToast(String action, Uri uri, int errorMessageRes) {
            // lastUrl is set before the launch is attempted, so an about:blank replay repeats the
            // action even if it failed. Any exception gives a toast unless errorMessageRes is 0,
            // and handleUrl ignores the returned flag.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * @param uri
         * @param scheme
         * @return true if the activity was started
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            // As in startActionOrToast, lastUrl is set first; the intent comes from
            // createSmsIntent using the scheme, and any failure shows a fixed toast.
            lastUrl = uri.toString();
            try {
                Intent intent = BrowserUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }
}
