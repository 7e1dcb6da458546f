/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, else its
 * saved state, else a default address from resources, and keeps the view in step with the activity
 * lifecycle. The inner chrome client grants database quota and answers geolocation prompts; when a
 * runtime permission is needed it parks the callback and origin in fields that
 * onRequestPermissionsResult answers later under request code 1. The inner view client routes each
 * navigation: special schemes go to other apps through intents, and ordinary links load in place.
 * Page start and finish events drive lastUrl, the pageLoading flag and the refresh item's
 * animation, and errors on lastUrl blank the page and offer a retry dialog.
 */
package com.mivorio.dev16141.app15410;

import android.Manifest;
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

public class Facebook_1585837567_9dff502060 extends MivorioActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult treats the request as
     * accepted only if every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by every instance; isParentReachable passes it this activity and the string
     * "material".
     */
    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists; each use checks for null
     * first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * -1 marks the theme as unresolved; onCreate resolves it at most once per instance.
     */
    int themeResId = -1;
    private int requestCode = -1;
    /**
     * When false, sms and smsto links go to launchExternal; when true they skip that branch and
     * reach the external-links branch of shouldOverrideUri instead.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
     * still start the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Read both when onCreate configures the settings and on each geolocation prompt; while false,
     * every prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Address of the most recent page start other than about:blank; refresh and the retry button
     * reload it, and handleError compares failing URLs against it.
     */
    private String lastUrl;
    /**
     * True only between onResume and onPause, so handleError opens its dialog only while the
     * screen is in the foreground.
     */
    private boolean resumed;
    /**
     * Pending geolocation answer kept while a permission request or rationale dialog is open;
     * cleared once onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view; all
     * three reflection failures are swallowed, so an unknown name is a silent no-op, and nothing
     * runs once webView has been destroyed and set to null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void invokeWebView(final String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName, new Class[0]);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook_1585837567_9dff502060_activity_title);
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
    public String[] getParentClassNamesArray() {
// The parent class names come from the activity_000_classes string-array resource.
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
      
        // Stepping back through page history happens earlier in onKeyDown; this only defers to the
        // base behavior.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The -1 sentinel means the theme is resolved here only if nothing set it earlier.
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Facebook_1585837567_9dff502060_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it, which would otherwise throw.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());

        if (geolocationEnabled) {
            // Enabled only when the flag is set; the chrome client also checks the same flag
            // before granting any prompt.
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's private data
        // folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +
                "/databases/");

        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and per-view third-party cookie control exist only from Lollipop
        // onward, so older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works, the on-screen zoom buttons stay hidden, and
        // pages lay out at a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed as a view intent carrying the URL and its MIME type; if no app
        // accepts that pair, the bare URL goes to a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    BrowserUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String pageUrl = "";
        Intent i = getIntent();
        // A missing intent or extra leaves pageUrl empty or null, and both cases fall through to
        // the default branch below.
        if (i != null) {
            pageUrl = i.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
        }

        // The extra is appended to the asset prefix with no separator added, so an extra of
        // "/page.html" loads the prefix followed by "/page.html"; a non-empty extra wins even over
        // saved state on recreation.
        if ((pageUrl != null) && (!pageUrl.equals(""))) {
            pageUrl = "file:///android_asset/Facebook_1585837567_9dff502060" + pageUrl;
            webView.loadUrl(pageUrl);
        } else {
            if (savedInstanceState != null) {
                // Saved back-forward state is restored only on recreation without a page extra; a
                // first launch loads the default address from resources.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook_1585837567_9dff502060_webview_content));
            }

        }
        // The same ad call repeats in onDelayedAdLoad, targeting the same layout and placement.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so page events can animate it; if a load is already running, the animation
        // starts at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT, false);
    }

    @Override
    public void onDestroy() {
        // Destroying and nulling the view lets later calls such as invokeWebView, onKeyDown,
        // refresh and onSaveInstanceState see null and skip their work.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first; only when there is none, or the view is
        // gone, does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.refresh) {
            if (webView != null) {
                // lastUrl is preferred over reload because after an error the view shows
                // about:blank, which never becomes lastUrl, so reload would only reload the blank
                // page.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView's own pause and resume are reached by name through invokeWebView, which ignores
        // any failure.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with both a pending callback and origin is handled here; any other
        // result goes to the base class.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean accepted = false;
            // Accepted only if the array is non-empty and every result is granted; for example
            // {GRANTED, DENIED} stops at the second entry as false, and an empty array, as from an
            // interrupted request, counts as denial.
            if (grantResults.length > 0) {
                accepted = true;
                for (int i: grantResults) {
                    accepted = (i == PackageManager.PERMISSION_GRANTED);
                    if (!accepted){
                        break;
                    }
                }
            }

            if (accepted) {
                // The last argument false tells WebView not to remember the decision, so the
                // page's next location request comes back through this flow.
                geoCallback.invoke(geoOrigin, true, false);
            } else {
                geoCallback.invoke(geoOrigin, false, false);
            }
            // Cleared so a later result under code 1 cannot answer a stale callback twice.
            geoCallback = null;
            geoOrigin = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (webView != null) {
            // Writes the back-forward list into the bundle; onCreate restores it only when no page
            // extra is present.
            webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overrun grants twice the estimated size regardless of the offered quota; for
            // example an estimate of 5 MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Location reaches the page only if the flag is on and both fine and coarse permission
            // are already held; otherwise the callback is parked and the user is asked.
            if (geolocationEnabled) {

                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Facebook_1585837567_9dff502060.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)
                        &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook_1585837567_9dff502060.this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)) {

                    // Permissions granted
                    callback.invoke(origin, true, false);
                } else {

                    // Stored before asking because the answer arrives asynchronously, in the
                    // dialog listeners or in onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1585837567_9dff502060.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            (ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1585837567_9dff502060.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))) {

                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive starts the system request under code 1 and returns,
                                // leaving the callback for onRequestPermissionsResult; negative
                                // denies at once, and any other button does nothing.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Facebook_1585837567_9dff502060.this,
                                                LOCATION_PERMISSIONS,
                                                1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }


                            }
                        };
                        // Closing the dialog with back or an outside tap also denies the page's
                        // request.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Facebook_1585837567_9dff502060.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();

                    } else {
                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Facebook_1585837567_9dff502060.this,
                                LOCATION_PERMISSIONS,
                                1);


                    }
                }
            } else {
                // Geolocation disabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * currentUrl holds the last address this client routed, including ones sent to other apps, so
     * the about:blank branch can replay it.
     */
    final class AppWebViewClient extends WebViewClient {
        String currentUrl = "";

        /**
         * Only failures on the address recorded as lastUrl count, so errors on other addresses are
         * ignored; the failed page is replaced with about:blank.
         */
        private void handleError(final WebView view, String url) {
            if ((lastUrl != null) && (lastUrl.equals(url))) {
                view.loadUrl("about:blank");

                // The retry dialog needs a resumed, non-finishing activity; otherwise the page is
                // blanked silently.
                if (resumed && !isFinishing()) {
                    final AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(Facebook_1585837567_9dff502060.this);

                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");

                    alertDialog.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // lastUrl is read at click time; since about:blank never
                                    // replaces it, it still points at the page that failed.
                                    if (Facebook_1585837567_9dff502060.this.lastUrl != null)
                                        view.loadUrl(Facebook_1585837567_9dff502060.this.lastUrl);
                                }
                            });

                    alertDialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.create().show();

                }
            }
        }

        /**
         * currentUrl is updated before launching; any exception, including no matching app, ends
         * in a short toast and false, which callers here do not check.
         */
        private boolean launchExternal(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {

                Intent intent = BrowserUtils.createSmsIntent(uri, scheme);
                startActivity(intent);

                return true;

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when this client handled the URI itself, by starting another app, showing a
         * toast or issuing its own load, and false to let the WebView load it; checks run from app
         * URIs down to the plain fallback.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlText = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                boolean appFound = BrowserUtils.openAppUri(Facebook_1585837567_9dff502060.this, uri);

                if (!appFound){
                    Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number pulled from the URI rather than
                // calling directly.
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentBuilder.buildUri(uri, 5432);
                launchExternal(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentBuilder.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentBuilder.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)){
                        currentUrl = urlText;
                        return false;
                    }

                    externalUri = IntentBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();


                    try {
                        BrowserUtils.openInBrowser(view.getContext(), externalUrl);
                    } catch (android.content.ActivityNotFoundException e) {

                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                    }

                    currentUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = urlText;
                    return true;
                }
            }	else if ("file:///android_asset/webkit/".equals(urlText)) {
                // This exact asset address is always left for the WebView to load.
                return false;
            }	else if ("about:blank".equalsIgnoreCase(urlText)){
                // Returning to a blank page: re-handle the previous link or reload it
                Uri currentUri = Uri.parse(currentUrl);
                // The schemes checked here match those routed to other apps above, so a replay
                // through shouldOverrideUri reopens that app instead of loading the address as a
                // page.
                boolean isExternal = false;
                if (currentUri != null){
                    String currentScheme = currentUri.getScheme();
                    isExternal = ("mivorio".equals(currentScheme)) ||
                            ("tel".equals(currentScheme)) ||
                            ("mailto".equals(currentScheme)) ||
                            ("geo".equals(currentScheme)) ||
                            ("market".equals(currentScheme)) ||
                            ("vnd.youtube".equals(currentScheme)) ||
                            ("sms".equals(currentScheme)) ||
                            ("smsto".equals(currentScheme));
                }

                if (isExternal) {
                    shouldOverrideUri(view, currentUri);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            }
            // Any other address is recorded and loaded by the WebView itself.
            currentUrl = urlText;
            return false;
        }

        private boolean launchIntent(String action, Uri uri, int failMessage){

            // Recorded even if the launch then fails; a failMessage of 0 suppresses the toast.
            currentUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;

            } catch (Exception e) {
                if (failMessage != 0) {
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.collapseActionView();
            }
            // Pushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank page means the back key never steps into the
                // blanked error page or anything before it, and leaves the activity instead.
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                // Skipping about:blank keeps refresh and retry aimed at the page that failed.
                lastUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

       @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback, which supplies the failing URL directly.
            handleError(view, failingUrl);
        }

       @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer error callback; the failing URL comes from the request, and the same lastUrl
            // check in handleError applies.
            handleError(view, request.getUrl().toString());
        }	

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed view is destroyed and nulled so the null checks elsewhere skip it;
            // returning true tells the system the app handled the loss instead of being killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based variant shares the same routing as the string variant.
            return shouldOverrideUri(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and currentUrl takes that
            // value.
            if ((url == null) || (url.equals(""))) {
                currentUrl = url;
                return true;
            } else {
                return shouldOverrideUri(view, Uri.parse(url));
            }
        }
    }
}
