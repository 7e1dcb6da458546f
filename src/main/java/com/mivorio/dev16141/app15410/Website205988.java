/*
 * Shows a web page inside the toolbar activity, loading a bundled asset page named by an intent
 * extra, a saved state, or a default URL from resources. WebPageClient decides for each navigation
 * whether the WebView loads it or an intent hands it to another app (dialer, SMS, mail, maps,
 * store, video). ChromeClient answers page geolocation prompts by checking or requesting runtime
 * location permission, parking the pending callback in fields that onRequestPermissionsResult
 * later completes. The fields currentUrl, lastUrl, loading and resumed are shared between the
 * clients and the lifecycle methods to drive the retry dialog, the refresh item and back
 * navigation.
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

public class Website205988 extends MivorioActivity
{
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website205988_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	int themeResId = -1;
	
	private int loadState = -1;
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * When true, SMS links and ordinary URLs go through the external branch of handleUrl instead
	 * of loading in place; being private and only set here, it stays false.
	 */
	private boolean handleExternally = false;
    
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the loading state.
     */
    private boolean loading = false;
    
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler, which denies
     * every origin while this is false.
     */
    private boolean geolocationEnabled = false;
	/**
	 * Fine and coarse location are requested together under request code 1, the code
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};
    /**
     * Drives the zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;
    
    final class ChromeClient extends WebChromeClient { 

		@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Each overflow grants twice the page's estimate, e.g. an estimated 5 MB yields a 10
    		// MB quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	        // The third invoke argument is false throughout, so no decision is retained and the
	        // page is asked again next time.
	        if ( geolocationEnabled ) {
	        	// Both permissions must already be granted to allow the origin at once; otherwise
	        	// the answer is deferred.
	        	if ( android.support.v4.content.ContextCompat.checkSelfPermission(Website205988.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	        			&& android.support.v4.content.ContextCompat.checkSelfPermission(Website205988.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
	        		callback.invoke(origin, true, false);
	        	}
	        	else {
	        		// Only one pending prompt is kept; a second prompt before the result arrives
	        		// replaces the first callback and origin.
	        		locationCallback = callback;
	        		locationOrigin = origin;
	        		
	        		if ( ActivityCompat.shouldShowRequestPermissionRationale(Website205988.this, Manifest.permission.ACCESS_FINE_LOCATION)
	        				|| ActivityCompat.shouldShowRequestPermissionRationale(Website205988.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

	                    String message = getString(R.string.location_permission_request);
	                    
	                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            switch ( which ) {
	                                case DialogInterface.BUTTON_POSITIVE:							
	                                    // Returns without answering the page; the answer comes
	                                    // later from onRequestPermissionsResult.
	                                    ActivityCompat.requestPermissions(Website205988.this, locationPermissions, 1);
	                                    return;
	                                case DialogInterface.BUTTON_NEGATIVE:
	                                	locationCallback.invoke(locationOrigin, false, false);
	                                	break;
	                            }
	                        }
	                    };
	                    
                		// Cancelling the dialog with back or an outside tap denies just like the
                		// Cancel button, so the page is not left waiting.
                		new AlertDialog.Builder(Website205988.this).setMessage(message)
                			.setPositiveButton(android.R.string.ok, listener)
                			.setNegativeButton(android.R.string.cancel, listener)
                			.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface arg0) {
									locationCallback.invoke(locationOrigin, false, false);
								}
							})
                			.create().show();
	        		}
	        		else {
	        			// No rationale is needed, so the system request is shown directly.
	        			ActivityCompat.requestPermissions(Website205988.this, locationPermissions, 1);
	        		}
	        	}
	        }
	        else {
	        	callback.invoke(origin, false, false);
	        }
	    }
    }
    
    /**
     * True between onResume and onPause; handleLoadError uses it to show its dialog only while the
     * activity is in the foreground.
     */
    private boolean resumed;
    
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or a result with no pending prompt, are left to the superclass.
		if (requestCode != 1 || locationCallback == null || locationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
    	// Location is allowed only when there are results and every one is granted, so an empty
    	// array counts as denial and {GRANTED, DENIED} gives false.
    	boolean result = false;
    	if ( grantResults.length > 0 ) {
    		result = true;
    		for (int r : grantResults) {
    			if ( r != PackageManager.PERMISSION_GRANTED ) {
    				result = false;
    				break;
    			}
    		}
    	}
    	
    	locationCallback.invoke(locationOrigin, result, false);
    	// Clearing the pending prompt makes later code-1 results fall through to the superclass
    	// instead of answering a spent callback.
    	locationCallback = null;
    	locationOrigin = null;
	}

	/**
	 * Routes each navigation through handleUrl, records currentUrl and lastUrl, turns a failure of
	 * the main page into a blank page and retry dialog, and toggles the refresh item around page
	 * loads.
	 */
	final class WebPageClient extends WebViewClient {

    	@TargetApi(Build.VERSION_CODES.N)
		@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		// The request-based overload passes its Uri on, so both overloads share handleUrl.
    		return handleUrl(view, request.getUrl());
    	}

    	/**
    	 * Last URL this client loaded or handed off; the about:blank branch of handleUrl uses it
    	 * to re-dispatch a handed-off scheme or return to the page.
    	 */
    	String lastUrl = "";
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is swallowed: returning true keeps the WebView from loading it.
    		if ( url != null && !url.equals("") ) {
    			return handleUrl(view, Uri.parse(url));
    		}
     		lastUrl = url;
    		return true;
    	}

		/**
		 * Returns false to let the WebView load the URI and true when it is consumed; branches are
		 * checked in order, so app URIs win over schemes and tel links dial even when
		 * handleExternally is set.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String uriString = uri.toString();
    		boolean handled = false;
    		
    		if ( UriUtils.isAppUri(uri) ) {
    			if ( !BrowserUtils.openAppUri(Website205988.this, uri) ) {
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
    			}
    			lastUrl = uri.toString();
    		}
    		else if ( "tel".equals(scheme) ) {
    			// ACTION_DIAL opens the dialer with the number filled in rather than placing the
    			// call.
    			launchActivity(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
    		}
    		else if ( !handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {
    			launchIntent(IntentBuilder.buildUri(uri, 5432), scheme);
    		}
    		else if ( "mailto".equals(scheme) ) {
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
    		}
    		else if ( "geo".equals(scheme) ) {
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
    		}
    		else if ( "market".equals(scheme) ) {
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
    		}
    		else if ( "vnd.youtube".equals(scheme) ) {
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
    		}
    		else if ( handleExternally ) {
    			String newUrlString = null;
    			Uri newUri = null;
    			try {
    				// URIs UriUtils says belong in the WebView still load in place even in
    				// external mode; anything else is converted and passed to a browser.
    				if ( UriUtils.shouldLoadInWebView(uri) ) {
    					lastUrl = uriString;
    					return false;
    				}
    				else {
    					newUri = IntentBuilder.toExternalUri(uri);
    					newUrlString = newUri.toString();
    				}
    				
    				try {
        				// Give the browser a chance to try and handle it
        				BrowserUtils.openInBrowser(view.getContext(), newUrlString);
    				}
    				catch ( ActivityNotFoundException ex ) {
    					// A missing browser only shows a toast; the method still returns true so
    					// the WebView does not load the link.
    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    				}
    				lastUrl = newUrlString;
    				return true;
    			}
    			catch ( Exception ex ) {
    				// Do nothing
    			}
    			// Reached only when something in the try threw; the toast names the converted URI
    			// if conversion got that far, otherwise the original, and the link is consumed in
    			// each case.
    			if ( UriUtils.shouldLoadInWebView(uri) ) {
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
    			}
    			else if ( newUri != null ) {
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
    				lastUrl = newUrlString;
    				return true;
    			}
    			else {
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
    			}
    			lastUrl = uriString;
    			return true;
    		}
    		else if ( "file:///android_asset/webkit/".equals(uriString) ) {
    			return false;
    		}
    		else if ( "about:blank".equalsIgnoreCase(uriString) ) {
    			Uri lastUri = Uri.parse(lastUrl);
    			if ( lastUri != null ) {
    				String lastScheme = lastUri.getScheme();
    				if ( "mivorio".equals(lastScheme)
    						|| "tel".equals(lastScheme)
    						|| "mailto".equals(lastScheme)
    						|| "geo".equals(lastScheme)
    						|| "market".equals(lastScheme)
    						|| "vnd.youtube".equals(lastScheme)
    						|| "sms".equals(lastScheme)
    						|| "smsto".equals(lastScheme)) {
    					handled = true;
    				}
    			}
    			
    			if ( handled ) {
    				// Process the url.
        			handleUrl(view, lastUri);
    			}
    			else {
    				// Send the browser back to the last url
        			view.loadUrl(lastUrl);
    			}

    			return true;
    		}
    		else {		
    			// Ordinary URLs are recorded and left to the WebView to load.
    			lastUrl = uriString;
    			return false;
    		}
    		
    		return true;
    	}
    	
		/**
		 * Records the URI as lastUrl before starting so a following about:blank can resolve it;
		 * any exception, such as no matching app, shows the toast when its id is non-zero and
		 * returns false.
		 */
		private boolean launchActivity(String action, final Uri uri, int failureToastMessageId) {
			lastUrl = uri.toString();
	    		
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch ( Exception ex ) {
				if ( failureToastMessageId != 0 ) {
					Toast.makeText(getApplicationContext(), failureToastMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	    
	    /**
	     * Same pattern as launchActivity, but BrowserUtils builds the SMS intent from the scheme
	     * and the failure toast is fixed.
	     */
	    private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = BrowserUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch ( Exception ex ) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
	    }
    	
    	@TargetApi(Build.VERSION_CODES.N)
		@Override
    	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    		// Both error overloads pass the failing URL as a string to handleLoadError.
    		handleLoadError(view, request.getUrl().toString());
    	}


    	@Override
    	public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
    		handleLoadError(view, failingUrl);
    	}
    	
		private void handleLoadError(final WebView view, String failingUrl) {
    		// Only a failure of the page in currentUrl is acted on; failed images or scripts with
    		// other URLs are ignored.
    		if ( currentUrl != null && currentUrl.equals(failingUrl) ) {
    			// Load a blank page in place of the failed one
    			view.loadUrl("about:blank");
    			
    			if ( resumed && !isFinishing() ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website205988.this);
                    
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    
                    // Retry button
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        
						@Override
                        public void onClick(DialogInterface dialog, int id) {
                    		// Retry reloads currentUrl as it stands at click time.
                    		if ( currentUrl != null ) {
                    			view.loadUrl(currentUrl);
                    		}
                        }
                    });
                    
                    // Cancel button
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        
						@Override
                        public void onClick(DialogInterface dialog, int id) {
                    		dialog.dismiss();
                        }
                    });
                    builder.create().show();
    			}
    		}
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// about:blank is not recorded, so currentUrl keeps the real page for retry and
    		// refresh.
    		if ( !url.equals("about:blank") ) {
    			currentUrl = url;
    		}
    		
            loading = true;
            // Expanding the refresh item serves as the loading indicator; onPageFinished collapses
            // it.
            invalidateRefreshItem();
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
            loading = false;
    		if ( refreshItem != null ) {
    			refreshItem.collapseActionView();
    		}
    		
    		// Flushes cookies to storage after every finished page.
    		CookieSyncManager.getInstance().sync();
    		
			// Clear the history as soon as we reach the about:blank page
			if ( url.equals("about:blank") ) {
				view.clearHistory();
			}
    	}
    	
		@Override
    	public void onLoadResource(WebView view, String url) {
    	}
    	
		@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}
    	
    	@Override
    	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    		 // The WebView cannot be used after its renderer is gone; nulling it lets the null
    		 // checks in the menu, back key and lifecycle skip it, and returning true tells the
    		 // system the app handled the loss.
    		 if ( webView != null ) {
    			webView.destroy();
    			webView = null;
    		}
    		return true;
    	}
    }
    
    /**
     * Looks up a public no-argument WebView method by name and calls it; if it is missing or
     * throws, nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
		if ( webView != null ) {
			Method m;
			try {
				m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
			}
		}
    	
    }

    MenuItem refreshItem;
    WebView webView;
    private String currentUrl;

    /**
     * Does nothing until onCreateOptionsMenu has found the refresh item.
     */
    protected final void invalidateRefreshItem() {
		if ( refreshItem != null ) {
			refreshItem.expandActionView();
		}
	}
    
	@Override
    protected boolean isParentReachable() {
    	return parentChecker.isParentReachable(this, "material");
    }
    
    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no page behind does the default
        // key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (webView != null && webView.canGoBack()) {
        		webView.goBack();
        		return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        refreshItem = menu.findItem(R.id.refresh);
        
        // A page that started before the menu existed could not expand the item, so it is expanded
        // here.
        if ( loading ) {
            invalidateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
        		if ( webView != null ) {
        			// Loading currentUrl instead of reloading matters after an error: the WebView
        			// shows about:blank, and this returns to the page that failed.
        			if ( currentUrl != null ) webView.loadUrl(currentUrl);
        			else webView.reload();
        		}
        		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onStart() {
		super.onStart();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// -1 means the theme is not yet known.
		if ( themeResId == -1 ) themeResId = ThemeResolver.resolve(this);
		setToolbarTitle(R.string.Website205988_activity_title);
        // The sync manager must exist before onPageFinished, onResume and onPause call
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if ( geolocationEnabled ) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go in the app's own databases directory under its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
        	// Compatibility mode lets HTTPS pages load some HTTP content.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that views the URL's MIME type, falling back to the
        // browser when none does.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch ( ActivityNotFoundException ex ) {
					// No app takes the download, so hand the url to the browser
					BrowserUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

        String page = "";
        Intent intent = getIntent();
        if ( intent != null ) {
        	page = intent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
        }

        // Precedence is the page extra, then restored history, then the default content URL.
        if ( page != null && !page.equals("") ) {
        	webView.loadUrl("file:///android_asset/Website205988" + page);
        }
        else if ( savedInstanceState != null ) {
        	webView.restoreState(savedInstanceState);
        }
        else {
        	webView.loadUrl(getString(R.string.Website205988_webview_content));
        }

		// Fills the content ad area once the view is set up.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
    }

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
		// The content ad slot is filled again after the superclass's delayed-load handling.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
		// Resumes WebView timers and cookie sync, then marks the activity resumed for
		// handleLoadError.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		// Pauses the WebView and stops cookie sync; clearing resumed blocks the retry dialog while
		// in the background.
		invokeWebViewMethod("onPause");	
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
	@Override
	public void onDestroy() {
		// The WebView is destroyed before the superclass teardown, and nulling it keeps later
		// callbacks from touching it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle b) { 
		super.onSaveInstanceState(b);
		if ( webView != null ) {
			// Saves the back and forward history so onCreate can restore it when no page extra is
			// given.
			webView.saveState(b);
		}
	}
}
