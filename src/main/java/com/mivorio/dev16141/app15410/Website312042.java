/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, a restored saved
 * state, or a default URL from a string resource, with a refresh menu item, back-key history
 * navigation and a content ad. The lifecycle callbacks pause and resume the WebView and cookie
 * syncing, and WebView state passes through the Bundle between onSaveInstanceState and onCreate.
 * PageClient records the page being loaded in currentUrl and the last handled link in lastUrl. It
 * hands non-web schemes to other apps through intents and replaces a failed page with about:blank
 * plus a retry dialog. ChromeClient answers geolocation prompts, parking the callback in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult settles it under request code
 * 1.
 */
package com.mivorio.dev16141.app15410;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The state fields below are shared with the inner PageClient and ChromeClient, which read and
 * write them through the outer instance.
 */
public class Website312042 extends MivorioActivity {
    /**
     * -1 means the theme is not yet resolved; onCreate fills it in once from ThemeResolver.
     */
    int themeResId = -1;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

    WebView webView;
    MenuItem refreshItem;
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError reads it so no dialog is shown while the
     * activity is not in the foreground.
     */
    private boolean resumed;

    private int state = -1;
    /**
     * When true, handleUrl opens most links in a browser instead of loading them in place, and sms
     * links go through that browser path instead of the SMS client.
     */
    private boolean externalLinksMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
     * the refresh animation when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the whole permission flow in
     * ChromeClient.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website312042_activity_title); }

    @Override
    protected boolean isDetailActivity() {
        return false; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true; }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method the
     * running platform lacks is skipped silently instead of failing. Does nothing when the WebView
     * is null, as it is after onDestroy or a lost render process.
     */
    private void invokeWebViewMethod(String name){
        if( webView == null )
            return;

        try {
            Method m = WebView.class.getMethod(name);
            m.invoke(this.webView);
        } catch (NoSuchMethodException none){
            // Do nothing
        } catch (IllegalAccessException exception){
            // Do Nothing
        } catch (InvocationTargetException exception){
            // Do Nothing
        }
    }

    /**
     * Configures the WebView, then chooses what to show, then loads the content ad.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Resolved only once per instance, so a later onCreate on the same object keeps the
        // earlier theme.
        if( themeResId == -1 )
            themeResId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Website312042_activity_title);

        // The sync manager must exist before onPause and onResume call getInstance on it.
        CookieSyncManager.createInstance(this);

        // Assumes the layout supplied by setContentView() contains webView1.
        webView = this.findViewById(R.id.webView1);

        // Web Chrome Client
        webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled){
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Web View Client
        webView.setWebViewClient(new PageClient());

        // Settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable local storage
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and accept 3rd party cookies
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources. This call and the
            // third-party cookie setting exist only from API 21, so older versions skip both.
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }

        // Enable plugins
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode together with a wide viewport makes pages start zoomed out to fit the
        // screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download Listener
        webView.setDownloadListener(new DownloadListener()  {
            @Override
            public void onDownloadStart( final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength ) {

                // A download is handed to any app that handles the URL with the server's MIME
                // type; if none does, the URL opens in a browser instead.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(i);
                } catch (final ActivityNotFoundException e) {
                    // Fall back to opening the url in a browser
                    BrowserUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String baseUrl = "";
        Intent intent = this.getIntent();
        if( intent != null ) {
            baseUrl = intent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
        }
        // A null or empty extra falls through to restoring saved state, and only a fresh start
        // with no saved state loads the default URL from resources.
        if( baseUrl != null && !baseUrl.equals( "" ) ) {
            String url = "file:///android_asset/" + "Website312042" + baseUrl;
            webView.loadUrl(url);

        } else {
            if( savedInstanceState != null ) {
                // Restores the back/forward history and the current page saved by
                // onSaveInstanceState.
                webView.restoreState( savedInstanceState );

            } else {
                webView.loadUrl( getString(R.string.Website312042_webview_content) );
            }
        }

        // Load ad
        LinearLayout adContainer = this.findViewById( R.id.contentAdLayout );
        // The same placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd( this, adContainer, AdConfig.AdPlacement.CONTENT, false );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping cookie sync here is matched by startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void setContentView( ) {
        // Supplies the layout that onCreate expects to contain webView1 and contentAdLayout.
        this.setContentView( R.layout.webview_main );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView is null after onDestroy or a lost render process, and then there is nothing
        // to save.
        if( webView != null )
            webView.saveState( outState );
    }

    @Override
    public void onStart() {
        super.onStart(); }

    @Override
    public void onStop() {
        super.onStop(); }

    @Override
    public void onDestroy() {

        // Destroyed before super.onDestroy and set to null, so later calls such as
        // invokeWebViewMethod and onKeyDown see no WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy(); }

    @Override
	protected boolean isParentReachable(){
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.webview_options_menu, menu );

        // Kept so animateRefresh and onPageFinished can expand and collapse the refresh action
        // view.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading before the menu exists, so this brings the indicator up to
        // date.
        if(loading)
            animateRefresh();
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and the key reaches the activity only when no
        // history is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if( webView != null ) {
                    // currentUrl never holds about:blank, so after an error refresh retries the
                    // failed URL instead of reloading the blank page.
                    if( currentUrl != null )
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
            }

            default: return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd( this, adLayout, AdConfig.AdPlacement.CONTENT, false );
    }

    /**
     * Hold one geolocation request while the permission flow is open; a second prompt before the
     * first is settled overwrites both.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    private static String[] locationPermissions = new String[]
                {
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                };

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] permissionResults ) {
        // Code 1 is the code used by both requestPermissions calls in ChromeClient.
        if( requestCode == 1 ) {

            if( pendingCallback != null && pendingOrigin != null ) {
                boolean allowed = false;

                // Allowed only if there is at least one result and every one is granted. For
                // example, [GRANTED, DENIED] gives false, and an empty array also gives false.
                if (permissionResults.length > 0) {
                    allowed = true;
                    for( int result : permissionResults ){
                        if( result != PackageManager.PERMISSION_GRANTED ) {
                            allowed = false;
                            break;
                        }
                    }
                }

                // The final false tells the WebView not to remember the decision, so the origin is
                // asked again next time.
                pendingCallback.invoke(pendingOrigin, allowed, false);
                // Cleared so a later code-1 result with nothing pending goes to the superclass.
                pendingCallback = null;
                pendingOrigin = null;

            } else {
                super.onRequestPermissionsResult(requestCode, permissions, permissionResults);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, permissionResults);
        }
    }

    /**
     * An expanded refresh action view serves as the loading indicator, and onPageFinished
     * collapses it.
     */
    protected final void animateRefresh() {
        if( refreshItem != null ) {
            refreshItem.expandActionView();
        }
    }

    /**
     * Decides which links load in the WebView and which go to other apps, and turns main-page load
     * errors into a blank page plus a retry prompt.
     */
    final class PageClient extends WebViewClient {

        /**
         * Last link handled or loaded, starting empty; about:blank requests use it to go back or
         * relaunch.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
            return super.shouldInterceptRequest( view, url );
        }

        /**
         * Only errors for the page in currentUrl count, so subresource failures at other URLs are
         * ignored. The page is replaced with about:blank first, and the dialog appears only if the
         * activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String url) {
            if(currentUrl == null || !currentUrl.equals(url))
                return;

            // about:blank does not overwrite currentUrl in onPageStarted, so Retry and refresh
            // still target the failed URL, and onPageFinished clears the history it leaves.
            view.loadUrl("about:blank");

            if(!resumed || isFinishing())
                return;

            // Prompt user
            AlertDialog.Builder builder = new AlertDialog.Builder(Website312042.this);

            builder.setTitle( "No Internet connection" );

            builder.setMessage(  "Please check your connection and try again." );

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(currentUrl != null)
                        view.loadUrl(currentUrl);
                }
            });

            builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
            // Both onReceivedError overloads funnel into handleLoadError with the failing URL.
            String url = request.getUrl().toString();
            handleLoadError(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked without loading, and lastUrl records it.
            if (url != null && !url.equals("")) {
                return handleUrl( view, Uri.parse( url ) );
            }

            lastUrl = url;
            return true;
        }

        /**
         * Returns true when an app accepted the intent. Any failure shows failedMsg unless it is
         * 0. lastUrl is set before the attempt, so it records the link even when nothing opened.
         */
        private boolean startIntent( String action, Uri u, int failedMsg ) {
            lastUrl = u.toString();
            try {
                final Intent i = new Intent(action, u);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (failedMsg != 0) Toast.makeText(getApplicationContext(), failedMsg, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Like startIntent, but it builds the intent with BrowserUtils.createSmsIntent using the
         * original scheme and always shows the no-app message on failure.
         */
        private boolean startSmsIntent( Uri u, String scheme ) {
            lastUrl = u.toString();
            try {
                final Intent i = BrowserUtils.createSmsIntent(u, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns false to let the WebView load the URI itself and true when the URI was handled
         * here. The checks run in order: app URIs, tel, sms/smsto outside external mode, mailto,
         * geo, market, vnd.youtube, then the external-links branch, the asset webkit URL,
         * about:blank, and finally any other URL loads in place.
         */
        private boolean handleUrl(WebView view, Uri uri){
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Allow Mivorio urls scheme
            if( UriUtils.isAppUri( uri ) ){
                if( !BrowserUtils.openAppUri( Website312042.this, uri ) )
                    Toast.makeText( getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }

            // Make the phone number into a intent url
            if( "tel".equals(scheme) ) {
                // Only the phone number taken from the URI is kept, and ACTION_DIAL opens the
                // dialer without placing the call.
                final Uri phoneUrl = IntentBuilder.buildUri( UriUtils.getPhoneNumber( uri ), 5432 );
                startIntent( Intent.ACTION_DIAL, phoneUrl, R.string.dialer_not_available );
                return true;
            }

            // Unless we are in "send out mode", SMS work should open the default SMS client
            if( !externalLinksMode && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
                startSmsIntent(IntentBuilder.buildUri( uri, 5432 ), scheme);
                return true;
            }

            // Make the email into a intent url
            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Open map locations
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Open market locations
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Open youtube locations
            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, URIs accepted by UriUtils.shouldLoadInWebView still load in place.
            // Every other URI is converted and opened in a browser, and a missing browser only
            // produces a toast.
            if( externalLinksMode ){

                String target = null;
                Uri u = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    u = IntentBuilder.toExternalUri(uri);
                    target = u.toString();

                    try {
                        BrowserUtils.openInBrowser(view.getContext(), target);
                    } catch( ActivityNotFoundException exception ){

                        Toast.makeText(getApplicationContext(), com.mivorio.dev16141.app15410.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = target;
                    return true;

                } catch( Exception exception ){
                    // Report the failure below
                }

                // The message shows the built URI when toExternalUri succeeded before the failure, and
                // otherwise shows the original one.
                String message = null;
                // Reached only when an exception escaped the block above; the shouldLoadInWebView
                // check is repeated to choose which form of the URI to display.
                if( UriUtils.shouldLoadInWebView( uri ) )
                    message = getString( R.string.failed_to_open_url, UriUtils.formatForDisplay( UriUtils.getDisplayString( uri ) ));
                else if( u != null )
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayString( u ));
                else
                    message = getString( R.string.failed_to_open_url, UriUtils.getDisplayString( uri ));

                Toast.makeText( getApplicationContext(), message, Toast.LENGTH_SHORT ).show();
                // Records the converted URI if it was built, else the original URL.
                lastUrl = target == null ? url : target;
                return true;
            }

            // This asset URL is always loaded in place.
            if ( "file:///android_asset/webkit/".equals(url) ) {
                return false;
            }

            // The blank page itself is never loaded from a link. If the previous link used one of
            // the listed non-web schemes, it goes back through handleUrl; otherwise the WebView
            // loads lastUrl again.
            if ("about:blank".equalsIgnoreCase( url ) ) {

                // about:blank is loaded after an error; go back to the last url
                Uri old = Uri.parse( lastUrl );
                boolean relaunch = false;

                if( old != null ){
                    String oldScheme = old.getScheme();

                    if( "mivorio".equals( oldScheme ) || "tel".equals( oldScheme ) || "mailto".equals( oldScheme ) ||
                            "geo".equals( oldScheme ) || "market".equals( oldScheme ) || "vnd.youtube".equals( oldScheme ) ||
                            "sms".equals( oldScheme ) || "smsto".equals( oldScheme ) ) {

                        relaunch = true;
                    }
                }

                if( relaunch ){

                    handleUrl( view, old );

                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Let the WebView load any other url
            lastUrl = url;
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the action view ends the loading indicator.
            loading = false;

            if(refreshItem != null)
                refreshItem.collapseActionView();

            // Writes in-memory cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page removes every earlier entry, so the back
            // key then falls through to the activity.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        /**
         * Records each real page start in currentUrl, skipping about:blank so error handling and
         * refresh keep pointing at the real page, and starts the loading indicator.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Keep track of the current page to handle error scenarios
            if( !url.equals( "about:blank" ) )
                currentUrl = url;

            loading = true;
            animateRefresh();
        }

        @Override
        public boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail ) {
            // After its render process is gone the WebView cannot be used, so it is destroyed and
            // set to null. Returning true tells the system the crash was handled, so the app
            // process is not killed.
            if( webView != null ) {
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    /**
     * Answers storage quota requests and geolocation prompts from pages.
     */
    final class ChromeClient extends WebChromeClient {
        /**
         * For example, a 3 MB estimate gets a 6 MB quota; the current and total quotas are not
         * considered.
         */
        @Override
        public void onExceededDatabaseQuota( String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater ) {
            // Grant twice the estimated database size
            quotaUpdater.updateQuota( estimatedDatabaseSize * 2 );
        }


        /**
         * Denies at once when geolocation is off and grants at once when both location permissions
         * are already held. Otherwise it stores the callback and requests the permissions, first
         * showing an explanation dialog when the system says a rationale should be shown.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if( android.support.v4.content.ContextCompat.checkSelfPermission( Website312042.this, android.Manifest.permission.ACCESS_FINE_LOCATION )  == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission( Website312042.this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {

                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any dialog so that onRequestPermissionsResult and the dialog listeners
            // can answer the page later.
            pendingCallback = callback;
            pendingOrigin = origin;

            if( ActivityCompat.shouldShowRequestPermissionRationale(Website312042.this, android.Manifest.permission.ACCESS_FINE_LOCATION ) ||
                ActivityCompat.shouldShowRequestPermissionRationale( Website312042.this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) ) {


                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Prompt the user to approve
                                // result will be delivered to onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Website312042.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Both the cancel button and dismissing the dialog deny the page
                                // without asking for permissions.
                                pendingCallback.invoke(pendingOrigin, false, false);
                                break;
                        }
                    }
                };
                final AlertDialog d = new AlertDialog.Builder( Website312042.this )
                    .setMessage( message )
                    .setPositiveButton( android.R.string.ok, listener )
                    .setNegativeButton( android.R.string.cancel, listener )
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    } )
                    .create();



                d.show();

            } else {

                // Prompt the user to approve
                // result will be delivered to onRequestPermissionsResult
                ActivityCompat.requestPermissions(Website312042.this, locationPermissions, 1);
            }
        }
    }
}
