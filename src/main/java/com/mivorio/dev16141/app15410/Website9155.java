/*
 * Shows web content in one WebView, which opens either a bundled asset page named by the start
 * intent, the saved WebView state, or a start URL from a string resource. PageClient routes each
 * navigation: it keeps it in the WebView or hands it to another app, such as the dialer, SMS,
 * mail, maps, the market or the browser. It also records the page URL used by refresh and retry
 * and replaces load errors with a retry dialog. ChromeClient answers geolocation prompts after a
 * runtime permission check, and onRequestPermissionsResult completes any request left pending in
 * fields. Lifecycle methods forward pause and resume to the WebView, start and stop cookie
 * syncing, and track whether the activity is resumed.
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

public class Website9155 extends MivorioActivity {

	/**
	 * One checker shared by all instances; isParentReachable asks it whether the parent activity
	 * can be reached.
	 */
	private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

	final class ChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size and ignores the current and total quota; for
			// example, an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			
			// With geolocation off, every origin is denied without asking the user.
			if (geolocationEnabled) {

				String[] contentPermissions;

				contentPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

				// Both fine and coarse location must already be granted to allow the page at once;
				// if either is missing, a permission request is made instead.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website9155.this, contentPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                  android.support.v4.content.ContextCompat.checkSelfPermission(Website9155.this, contentPermissions[1]) == PackageManager.PERMISSION_GRANTED) {

					// Granted
					callback.invoke(origin, true, false);

				} else {

					// Keep the callback until the permission result arrives.
					locationCallback = callback;
					locationOrigin = origin;

					// The rationale dialog is shown only when the system reports that the user
					// declined either permission before; otherwise the system request is made
					// directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website9155.this, contentPermissions[0]) ||
						 ActivityCompat.shouldShowRequestPermissionRationale(Website9155.this, contentPermissions[1])) {

						String message = getString(R.string.location_permission_request);
						// OK starts the system request, which is answered later in
						// onRequestPermissionsResult; Cancel denies the page at once.
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// This will deny the location to the js
										locationCallback.invoke(locationOrigin, false, false);
									}
									break;
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Website9155.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
									}
									break;
								}
							}
						};

						// Dismissing the dialog with Back or an outside tap also denies, so the
						// page's request is not left unanswered.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// This will deny the location to the js
								locationCallback.invoke(locationOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website9155.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();

					} else {
						// The result arrives in onRequestPermissionsResult under
						// PERMISSIONS_REQUEST_LOCATION, which then invokes the stored callback.
						ActivityCompat.requestPermissions(Website9155.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
					}
				}

			} else {
				// Just deny
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Routes navigations and handles load errors; lastUrl remembers the last URL it routed so that
	 * an about:blank navigation can be replayed.
	 */
	final class PageClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals the main page URL recorded in onPageStarted, so
		 * failures for other URLs are ignored. Loading about:blank hides the WebView's built-in
		 * error page, and because onPageStarted skips about:blank, pageUrl still holds the failed
		 * page for Retry.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (pageUrl != null && pageUrl.equals(url)) {
				// Stop the standard message
				view.loadUrl("about:blank");

				// The dialog is shown only while the activity is resumed and not finishing, so no
				// window is attached to an activity that is going away.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website9155.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								// Reads pageUrl at click time, so Retry loads whatever page last
								// started.
								view.loadUrl(pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}

		}

		/**
		 * Returns true when the navigation is consumed (handed to another app, replaced by a
		 * toast, or redirected) and false to let the WebView load it. App URIs are checked first,
		 * then fixed schemes, then either the external-resolve branch or the internal special
		 * cases.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!BrowserUtils.openAppUri(Website9155.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is recorded even when opening the app URI failed.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Dialer
				launchAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalResolve && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS
				launchIntent(IntentBuilder.buildUri(uri, 5432), scheme);
				// SMS links are handled here only when externalResolve is off; otherwise they fall
				// through to the external branch below.
				return true;
			} else if ("mailto".equals(scheme)) {
				// Mail clients
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Map
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} 
			else if ("market".equals(scheme)) {
				// Market link
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube only intent
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// In external mode, anything not matched above stays in the WebView if
			// UriUtils.shouldLoadInWebView allows it; otherwise it is converted with
			// IntentBuilder.toExternalUri and opened in a browser.
			if (externalResolve) {
				Uri finalIntentUri;
				String externalUrl = null;
				finalIntentUri = null;
				
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					
					finalIntentUri = IntentBuilder.toExternalUri(uri);
					externalUrl = finalIntentUri.toString();
					
					// A missing browser only shows a toast; the navigation is still consumed, so
					// the WebView does not load it.
					try {
						BrowserUtils.openInBrowser(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = externalUrl;
					return true;
					
				} catch (Exception e) 
				{

					// Any other exception still consumes the navigation. The toast names the
					// converted URI if conversion succeeded before the failure, and the original
					// URI otherwise.
					if (UriUtils.shouldLoadInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))}), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					else
					{ 
						if (finalIntentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.getDisplayString(finalIntentUri)}), Toast.LENGTH_SHORT).show();
							lastUrl = externalUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.getDisplayString(uri)}), Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset directory URL always loads in the WebView.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {

					// Instead of showing a blank page, lastUrl is replayed: app-handled schemes go
					// back through handleUrl, and anything else is loaded into the WebView. For
					// example, if lastUrl is "geo:0,0", the geo branch launches a map app again.
					uri = Uri.parse(lastUrl);

					if (uri != null) {
						String compatibleScheme = uri.getScheme();
						boolean isCompatible = "mivorio".equals(compatibleScheme) ||
							"tel".equals(compatibleScheme) ||
							"mailto".equals(compatibleScheme) ||
							"geo".equals(compatibleScheme) ||
							"market".equals(compatibleScheme) ||
							"vnd.youtube".equals(compatibleScheme) || 
							"sms".equals(compatibleScheme) || 
							"smsto".equals(compatibleScheme);

						if (isCompatible) {
							// The result of the nested call is ignored; this branch always reports
							// the navigation as consumed.
							handleUrl(view, uri);
						} else {
							view.loadUrl(lastUrl);
						}

					} else {
						view.loadUrl(lastUrl);
					}
				return true;
			}
			// Default case: record the URL and let the WebView load it.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the data URI as lastUrl before starting the activity so that about:blank can
		 * replay it. Any exception, not only a missing activity, shows errorMessage and returns
		 * false; an errorMessage of 0 suppresses the toast.
		 */
		private boolean launchAction(String action, Uri data, int errorMessage) {
			Intent intent;

			lastUrl = data.toString();

			try {
				intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * BrowserUtils builds the SMS intent from the URI and the original scheme; if building or
		 * starting it fails, a generic toast is shown and false is returned.
		 */
		private boolean launchIntent(Uri data, String scheme) {
			lastUrl = data.toString();
			Intent intent = null;

			try {
				intent = BrowserUtils.createSmsIntent(data, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e1) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and collapses the refresh action view expanded in
			// onPageStarted; syncing afterwards persists the cookies the page set.
			loading = false;
			if (refreshItem != null) {
				refreshItem.collapseActionView();
			}
			CookieSyncManager.getInstance().sync();

			// Clearing the history here means the Back key, which steps back in the WebView only
			// while canGoBack is true, leaves the activity instead of returning to the blank page
			// or the failed page behind it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that pageUrl keeps the real page after
			// showConnectionError blanks the view; Retry and the refresh item reload pageUrl.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {
			// This overload also fires for subresource failures; showConnectionError filters them
			// out by comparing with pageUrl.
			Uri uri = request.getUrl();
			String failingUrl = uri.toString();
			showConnectionError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Release the web view once its render process is gone, so the app does not crash.

			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// Returning true tells the system the renderer loss was handled, so the app process is
			// not killed. Lifecycle and menu code check webView for null and skip it afterwards.
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overrides share handleUrl, so routing is the same whichever one the platform
			// calls.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// A null or empty URL is swallowed and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			final Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}

	/**
	 * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
	 */
	int themeResId = -1;

	private int pendingIndex = -1;
	WebView webView;
	
	/**
	 * Null until the options menu is created; every use checks for null.
	 */
	MenuItem refreshItem;
	/**
	 * Last URL started other than about:blank; null until the first page starts.
	 */
	private String pageUrl;

	/**
	 * Selects the external-resolve branch of handleUrl and disables the direct SMS branch.
	 */
	private boolean externalResolve = false;

	/**
	 * Lets onCreateOptionsMenu start the refresh animation when a page began loading before the
	 * menu existed.
	 */
	private boolean loading = false;

	// True while the activity is resumed.
	private boolean resumed;

	private boolean geolocationEnabled = false;
	/**
	 * Requested together, and onRequestPermissionsResult allows location only if every result is
	 * granted.
	 */
	private final static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Pending geolocation answer and its origin, kept between the prompt and the permission result
	 * and cleared once answered.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	private static final int PERMISSIONS_REQUEST_LOCATION = 1;

	/**
	 * Drives the five zoom-related settings in onCreate; the on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Calls a public no-argument WebView method by name through reflection, and silently ignores a
	 * missing method or a failed call. It does nothing when webView is null, for example after the
	 * render process is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expanding the refresh action view serves as the loading indicator; onPageFinished collapses
	 * it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website9155_activity_title);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website9155_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance exist only from Lollipop on, hence
		// the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to another app, or to the browser if none can view them.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				// Offers the URL with its MIME type to any app that can view it; if none exists,
				// it opens in the browser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					BrowserUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent startIntent = getIntent();

		if (startIntent != null) {
			pageName = startIntent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")) {
			String webAsset = "file:///android_asset/Website9155";

			webAsset = webAsset + pageName;
			webView.loadUrl(webAsset);
		} else if (savedInstanceState != null) {
			// Only restore state when the activity is created without a link target.
			webView.restoreState(savedInstanceState);
		} else {
			// Fresh start with no page name and no saved state: load the configured start URL.
			webView.loadUrl(getString(R.string.Website9155_webview_content));
		}

		// Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured so that page callbacks can expand and collapse the refresh animation.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before super.onDestroy and the field is nulled so later
		// callbacks skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		// Back steps through WebView history first and is consumed; with no history left, the
		// activity handles it.
		if (code == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(code, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		// Refresh reloads pageUrl rather than the current URL, so after an error has blanked the
		// view it retries the failed page; reload is used only when no page has started yet.
		if (webView != null) {
			if (pageUrl != null) {
				webView.loadUrl(pageUrl);
			} else {
				webView.reload();
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		// Paired with startSync in onResume, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Handles only the location request code, and only while a callback is pending; everything
		// else goes to super.
		if (requestCode == PERMISSIONS_REQUEST_LOCATION && locationCallback != null && locationOrigin != null) {

			// An empty result array, as when the request is interrupted, counts as denial, and any
			// non-granted entry also denies.
			boolean ok = grantResults.length > 0;

			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) {
					ok = false;
					break;
				}
			}

			// The last argument false keeps the decision from being remembered, so the page is
			// asked again next time. Clearing both fields afterwards stops the callback from being
			// answered twice.
			locationCallback.invoke(locationOrigin, ok, false);
			locationCallback = null;
			locationOrigin = null;

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which restores this state only when no page
			// name came with the intent.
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
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

}
