/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, else a saved
 * state, else a default URL from resources, and keeps the view in step with the activity
 * lifecycle. AppWebViewClient records the current page in currentUrl and the last handled link in
 * lastUrl, sends links to dialer, mail, map, market, video or SMS intents by scheme, and offers a
 * retry dialog when the current page fails. AppWebChromeClient answers geolocation prompts,
 * parking the callback and origin in fields while runtime permissions are requested, and
 * onRequestPermissionsResult completes and clears them. The refresh menu item's expanded state
 * follows pageLoading, set in onPageStarted and cleared in onPageFinished.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website347083 extends MivorioActivity {
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
	 * with any other code go to the superclass.
	 */
	private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;
	WebView webView;
	
	
	/**
	 * Assigned in onCreateOptionsMenu and null until the menu exists, so the page callbacks and
	 * animateRefreshItem check it before use.
	 */
	MenuItem refreshItem;
	/**
	 * Last URL whose load started other than about:blank; the refresh item reloads it, and a load
	 * error is reported only when the failing URL equals it.
	 */
	private String currentUrl;
	int themeResId = -1;
	private int pendingCode = -1;
	/**
	 * True between onResume and onPause; handleLoadError shows no dialog while it is false.
	 */
	private boolean resumed;
	/**
	 * When true, sms links skip the direct SMS intent and links that UriUtils does not keep in the
	 * WebView go to the browser; when false, ordinary links load in place.
	 */
	private boolean externalHandling = false;
	/**
	 * Lets onCreateOptionsMenu expand the refresh item when a load started before the menu was
	 * built.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler, which denies
	 * every request while this is false.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	
    private static ActivityParentChecker parentChecker = new ActivityParentChecker();
    
    /**
     * Pending geolocation request, kept while the rationale dialog or system permission dialog is
     * open; set together with geoOrigin and cleared together after the result.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are asked for in one request, and the result counts as granted
     * only when every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION, 
			Manifest.permission.ACCESS_COARSE_LOCATION};
    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Website";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website347083_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// themeResId starts at this value, so on first create it is always taken from the theme.
		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);
       
		setToolbarTitle(com.mivorio.dev16141.app15410.R.string.Website347083_activity_title);
		
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
    	webView = findViewById(R.id.webView1);
    	// Both clients are attached before any loadUrl below, so callbacks for the first page
    	// already reach them.
    	webView.setWebChromeClient(new AppWebChromeClient());
    	if (geolocationEnabled)
    		webView.getSettings().setGeolocationEnabled(true);
    	webView.setWebViewClient(new AppWebViewClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	
    	webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookie acceptance are set only from API 21, where
        // these calls exist.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        
        if (android.os.Build.VERSION.SDK_INT  > Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {				
        	
        	
        	@Override
        	public void onDownloadStart(String url, String userAgent,
        	                                String contentDisposition, String mimetype,
        	                                long contentLength) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse(url), mimetype);
        		try {
	        	    startActivity(intent);
        		} catch (ActivityNotFoundException ex) {
        	    	// Open the download link in a browser
					BrowserUtils.openInBrowser(webView.getContext(), url);
        		}
    		
    	}});
      
        String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra may give null, so the check below tests for null as well as empty.
			page = intent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
			
		}
        
        if (page != null && !page.equals("")) {
			String path = "file:///android_asset/Website347083" + page;
			webView.loadUrl(path);

		} else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else
        	webView.loadUrl(getString(R.string.Website347083_webview_content));
        
		// onDelayedAdLoad repeats this same call into the same layout.
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT, false);
        
    }

   
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);
    	// If onPageStarted ran before the menu existed, its animation was skipped, so the item is
    	// expanded here instead.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (pageLoading)
    		animateRefreshItem();
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() != R.id.refresh)
    		return super.onOptionsItemSelected(item);
    	if (webView != null) {
    		// currentUrl is preferred over reload() because after a failed load the WebView shows
    		// about:blank, and reload would reload the blank page.
    		if (currentUrl != null)
    			webView.loadUrl(currentUrl);
    		else
    			webView.reload();
    	}
    	return true;
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT, false);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Pairs with restoreState in onCreate, which is used only when no page extra is given.
    	if (webView != null)
    		webView.saveState(outState);
    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
    	// Back steps through WebView history first; the activity handles the key only when there
    	// is no page to go back to.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
    	return super.onKeyDown(keyCode, e);
    }
    
    
    /**
     * Calls a public no-argument WebView method by name through reflection; if the method is
     * missing or the call throws, the exception is caught and nothing further happens.
     */
    private void invokeWebViewMethod(String name) {
    	if (webView != null) {
    		Method method;
    		try {
    			method = WebView.class.getMethod(name);
    			method.invoke(webView);
    		} catch (NoSuchMethodException e) {

    		} catch (IllegalAccessException e) {

    		} catch (InvocationTargetException e) {

    		}
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pausing clears resumed, so load errors that arrive while in the background show no
    	// dialog.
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
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	// The WebView is destroyed and the field nulled before super, and the other methods check
    	// webView for null before use.
    	if (webView != null) {
    		webView.destroy();
    		webView = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    	// Handled here only for this request code while a geolocation callback is pending; other
    	// results go to the base class.
    	if (requestCode == MY_PERMISSIONS_REQUEST_FINE_LOCATION && geoCallback != null && geoOrigin != null) {
        	
            // If request is cancelled, the result arrays are empty.
            boolean granted = false;
			if (grantResults.length > 0) {
            	granted = true;
            	for (int result : grantResults) {
            		if (result != PackageManager.PERMISSION_GRANTED) {
            			granted = false;
            			break;
            		}
            	}
        	}
			
			// retain is false, so the WebView does not remember the decision; clearing the fields
			// stops a later result from invoking the same callback again.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
        } else 
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    final class AppWebViewClient extends WebViewClient {
    	/**
    	 * Last URL handled by the override logic; when about:blank comes through, it is dispatched
    	 * again from here.
    	 */
    	String lastUrl = "";
    	
    	@Override
		@TargetApi(Build.VERSION_CODES.N)
    	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    		// Returning true tells the system the app has dealt with the lost renderer, so the app
    		// keeps running while the destroyed WebView is dropped.
    		if (webView != null) {
    			webView.destroy();
    			webView = null;
    		}
    		return true;
    	}
    	private void handleLoadError(final WebView view, final String url) {
    		// Errors for sub-resources or earlier pages are ignored; only a failure of the page in
    		// currentUrl is handled.
    		if (currentUrl == null || !currentUrl.equals(url))
    			return;
    		
    		// Replacing the page with about:blank leaves currentUrl unchanged, because
    		// onPageStarted skips that URL.
    		view.loadUrl("about:blank");
    		// No dialog is built while the activity is paused or finishing, though the blank page
    		// is still loaded.
    		if (!resumed || isFinishing())
    			return;
    		
	        AlertDialog.Builder builder = new AlertDialog.Builder(Website347083.this);
	        builder.setTitle("No Internet connection");
	        builder.setMessage("Please check your connection and try again.");
	        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry reloads currentUrl, which still holds the page that failed.
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}});
	        
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
	        
	        builder.create().show();
    	}
    	
    	/**
    	 * Pre-API-23 error callback; both overloads pass the failing URL to handleLoadError.
    	 */
    	@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    	{
    		handleLoadError(view, failingUrl);
    	}
    	
    	@TargetApi(Build.VERSION_CODES.M)
    	@Override
    	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    	{
    		    // This overload also fires for sub-resources, which the currentUrl check in
    		    // handleLoadError filters out.
    		    String url = request.getUrl().toString();
    		    handleLoadError(view, url);
    	}
    	
    	@Override
    	public void onLoadResource(WebView view, String url)
    	{
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Clears the loading flag and collapses the refresh item that onPageStarted expanded.
    		pageLoading = false;
    		if (refreshItem != null)
    			refreshItem.collapseActionView();
    		CookieSyncManager.getInstance().sync();
    		// History is cleared on the blank error page so back cannot step through to it.
    		if (url.equals("about:blank"))
    			view.clearHistory();
    	}
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// about:blank is not recorded, so refresh and retry keep targeting the real page.
    		if (!url.equals("about:blank"))
    			currentUrl = url;
    		pageLoading = true;
    		animateRefreshItem();
    	}
    	
    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}

		/**
		 * Records the URI as lastUrl before launching; any exception shows the toast unless
		 * errorStringId is 0 and returns false, though callers return true either way.
		 */
		private boolean launchIntentWithToast(String action, Uri uri, int errorStringId) {		    	
		    	lastUrl = uri.toString();
		    	try {
    				Intent intent = new Intent(action, uri);
    				startActivity(intent);
    				return true;
    	    	} catch (Exception e) {
    	    		if (errorStringId != 0)
    	    			Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
    	    		return false;
				}
		}
		
		/**
		 * Like launchIntentWithToast but builds the intent through BrowserUtils.createSmsIntent
		 * with the scheme, and always toasts on failure.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
	    	lastUrl = uri.toString();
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
		 * Returns true when the WebView must not load the URI itself. App URIs are checked first,
		 * then each fixed scheme is consumed by an intent; for example "mailto:" yields an
		 * ACTION_VIEW intent and the WebView stays on its page.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			// An app URI is consumed even when it cannot be opened, so a failed open shows a toast
			// instead of loading in the WebView.
			if (UriUtils.isAppUri(uri)) {
				if (!BrowserUtils.openAppUri(Website347083.this, uri)) {	
					String message = getString(R.string.failed_to_open_url, 
							UriUtils.getDisplayString(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				
				launchIntentWithToast(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			// The direct SMS intent is used only while external handling is off.
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentBuilder.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (externalHandling) {
				Uri openUri = null;
				String openUrl = null;
				try {
					// URIs that UriUtils keeps in the WebView load in place; anything else is
					// turned into an external URI and sent to the browser.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					
					openUri = IntentBuilder.toExternalUri(uri);
					openUrl = openUri.toString();
					try {
						BrowserUtils.openInBrowser(view.getContext(), openUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = openUrl;
					return true;
				} catch (Exception e) {
					String message;
					if (UriUtils.shouldLoadInWebView(uri))
						message = getString(R.string.failed_to_open_url, 
								UriUtils.formatForDisplay(UriUtils.getDisplayString(uri)));
					else if (openUri != null) {
						message = getString(R.string.failed_to_open_url, 
								UriUtils.getDisplayString(openUri));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = openUrl;
						return true;
					}
					else
						message = getString(R.string.failed_to_open_url, 
								UriUtils.getDisplayString(uri));

					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				} 
			} else {
				// This asset URL always loads in place.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
						// Re-dispatch the last intercepted link if it was handled by an external intent
						Uri lastUri = Uri.parse(lastUrl);
						String lastScheme = lastUri == null ? null : lastUri.getScheme();
						boolean intentHandled = "mivorio".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme); 
						if (intentHandled) {
							handleUrlOverride(view, lastUri);
						} else
							view.loadUrl(lastUrl);
						return true;
				}
				
				// Ordinary links are recorded and left for the WebView to load.
				lastUrl = url;
				return false;
			}
		}
    	
    	/**
    	 * Used from API 24; older versions call the String overload below, and both go through
    	 * handleUrlOverride.
    	 */
    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		Uri uri = request.getUrl();
    		return handleUrlOverride(view, uri);

    		
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is consumed without loading anything.
    		if (url == null || url.equals("")) {
    			lastUrl = url;
    			return true;
    		}
    		Uri uri = Uri.parse(url);
    		
    		return handleUrlOverride(view, uri);
    	}
    }
    
    final class AppWebChromeClient extends WebChromeClient {
		@Override	 
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	// With geolocation off, every origin is denied at once without asking the user.
        	if (!geolocationEnabled) {
        		callback.invoke(origin, false, false);
        		return;
        	}
			// Only when both permissions are already granted is the origin allowed straight away.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website347083.this,
					    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Website347083.this, 
					    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			} else {
				// Kept for onRequestPermissionsResult, or for the dialog's Cancel button and
				// cancel listener, which deny through these fields.
				geoCallback = callback;
				geoOrigin = origin;
			
				// When the system says a rationale is due, the request is made only after the user
				// taps OK; Cancel or dismissing the dialog denies the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website347083.this,
						Manifest.permission.ACCESS_FINE_LOCATION) || 
						ActivityCompat.shouldShowRequestPermissionRationale(Website347083.this,
						Manifest.permission.ACCESS_COARSE_LOCATION))  {
	
					String message = getString(R.string.location_permission_request);
					
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	ActivityCompat.requestPermissions(Website347083.this, locationPermissions,
					                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);
					        	break;
					        case DialogInterface.BUTTON_NEGATIVE:
					        	geoCallback.invoke(geoOrigin, false, false);
					            break;
					        }
					    }
					};
					
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
						@Override
						public void onCancel(DialogInterface dialog) {
				        	geoCallback.invoke(geoOrigin, false, false);
							
						}
					};
	
					AlertDialog.Builder builder = new AlertDialog.Builder(Website347083.this);
					builder.setMessage(message)
					    .setPositiveButton(android.R.string.ok, dialogClickListener)
					    .setNegativeButton(android.R.string.cancel, dialogClickListener)
					    .setOnCancelListener(cancelListener)
					    .create()
					    .show();
	
				} else {
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(Website347083.this, locationPermissions,
			                MY_PERMISSIONS_REQUEST_FINE_LOCATION);
				}

			}
			
		}
		
    }
    
    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void animateRefreshItem() {
    	if (refreshItem != null)
    		refreshItem.expandActionView();
    }
    
   
}
