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

public class Website74612 extends MivorioActivity
{
	private static String[] locationPermissions = new String[] 
	{
		Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

	int themeResId = -1;
	// Stores the current url for instances where we want to load the current
	// url again after for example a login form has been completed.
	private String currentUrl;

	private boolean intentsEnabled = false;

	private boolean loading = false;

	private boolean geolocationEnabled = false;

	private GeolocationPermissions.Callback locationCallback = null;

	private String locationOrigin = null;

	MenuItem refreshItem;

	/**
	 * Store whether or not the activity is resumed (active)
	 */
	private boolean resumed;

	private boolean zoomEnabled = true;

	WebView webView;

	/**
	 * Safely calls a webview's lifecycle methods.
	 *
	 * @param methodName
	 *            The name of the webview method to be called.
	 */
	private void callWebViewMethod(final String methodName)
	{
		if (webView != null)
		{
			try
			{
				// Only public no-argument methods are found. A missing method or an exception
				// thrown inside it is ignored, so the lifecycle call is skipped silently.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (final NoSuchMethodException e)
			{ // No need to do anything
			} catch (final IllegalAccessException e)
			{ // No need to do anything
			} catch (final InvocationTargetException e)
			{ // No need to do anything
			}
		}
	}

	/**
	 * Updates the refresh item
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			refreshItem.expandActionView();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website74612_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeResId == -1)
		{
			themeResId = ThemeResolver.resolve(this);
		}

		this.setToolbarTitle(R.string.Website74612_activity_title);

		// This must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
		// onPageFinished, which throw if no instance exists.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		// Assign the chrome client which handles database quota and
		// geolocation prompts.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Assign the webview client which overrides the webview behaviour
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		// Enable plugins, only available from API Level 8
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The zoom flag drives all four zoom and viewport settings together, so pages are laid out
		// for zooming only when zooming is allowed.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hide the on-screen zoom controls and rely on the gestures
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
			{

				// The download is handed to another app by URL and MIME type. If no app accepts
				// it, the URL is opened through BrowserUtils instead.
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				} catch (final ActivityNotFoundException ex)
				{
					BrowserUtils.openInBrowser(webView.getContext(), url);
				}

			}
		});

		String startPage = "";
		final Intent launchIntent = getIntent();
		String asset;
		if (launchIntent != null)
		// Specify a custom path if the navigation page extra has been passed
		{
			startPage = launchIntent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
		}
		// Does the intent have a start page specified?
		if (startPage != null && !startPage.equals(""))
		{
			asset = "file:///android_asset/Website74612" + startPage;
			webView.loadUrl(asset);

		}
		else
		// If the intent does not have a start page and a previous state exists
		// load the previous state
		if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		// Load the default asset from configuration
		else
		{
			asset = getString(R.string.Website74612_webview_content);
			webView.loadUrl(asset);
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Find the refresh item for updating when loading
		refreshItem = menu.findItem(R.id.refresh);
		// Show the loading state if a page is already loading
		if (loading)
		{
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back first steps through the WebView history. The activity handles it only once there is
		// nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		// Else handle event normally
		return super.onKeyDown(keyCode, event);
	}

	/** Handle touches of the menu items **/
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
			if (webView != null)
			{
				// Refresh loads currentUrl rather than calling reload(). After an error the
				// WebView shows about:blank, and reload() would only reload that blank page.
				if (currentUrl != null)
				{
					webView.loadUrl(currentUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Request code 1 is the one passed to requestPermissions by the geolocation prompt. A
		// result is treated as ours only while a callback and an origin are both pending.
		if (requestCode != 1 || locationCallback == null || locationOrigin == null)
		{
			// This wasn't a location request
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// We sent a location request to the webview, in response to an earlier
		// request it issued
		boolean granted = (grantResults.length > 0);
		for (int code : grantResults)
		{
			if (code != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}

		// retain is false, so the WebView does not remember the answer and will ask again on the
		// next request. The pending pair is cleared so that a later code-1 result goes to the
		// superclass.
		locationCallback.invoke(locationOrigin, granted, false);
		locationCallback = null;
		locationOrigin = null;

	}

	@Override
	public void onResume()
	{
		super.onResume();

		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * WebViewClient to provide fine control for handling pages of the webview.
	 *
	 * Handles page events and loading errors.
	 */
	final class PageWebViewClient extends WebViewClient
	{
		String lastUrl = "";

		private PageWebViewClient()
		{
		}

		private void showErrorDialog(final WebView view, final String failedUrl)
		{
			// Only show if a 'current' page (URL) error
			if (currentUrl == null || !currentUrl.equals(failedUrl))
			{
				return;
			}

			// The blank page replaces the built-in error page. onPageFinished then clears the
			// history so Back cannot return to it.
			view.loadUrl("about:blank");
			// The dialog is shown only while the activity is in the foreground and not finishing.
			// The blank page is loaded either way.
			if (resumed && !isFinishing())
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(Website74612.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						if (currentUrl != null)
						{
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * Opens the given URI using an intent built for the scheme.
		 *
		 * @param uri
		 *            The URI to launch.
		 * @return <code>true</code> if the URI was successfully launched.
		 */
		private boolean openExternalIntent(final Uri uri, final String scheme)
		{
			// lastUrl is recorded before launching so that a later about:blank navigation can
			// relaunch it.
			lastUrl = uri.toString();
			try
			{
				final Intent intent = BrowserUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e)
			{
				// No Original Intent or other issue.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, and false
		 * to let the WebView load it. Branch order matters: tel, mailto, geo, market and
		 * vnd.youtube are always sent to other apps. sms and smsto take the intent branch when
		 * intentsEnabled is true.
		 */
		private boolean handleUrl(final WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppUri(uri)) // Open an app link in this app
			{
				if (!BrowserUtils.openAppUri(Website74612.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{

				startIntentForUrl(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;

			}
			else if (!intentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalIntent(IntentBuilder.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				startIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				startIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				startIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (intentsEnabled)
			{
				String intentUrl = null;
				Uri intentUri = null;
				try
				{

					// Web links return false even when intents are enabled, so the WebView keeps
					// ordinary pages.
					if (UriUtils.shouldLoadInWebView(uri)) // Let the webview load it
					{
						lastUrl = url;
						return false;
					}
					intentUri = IntentBuilder.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try
					{
						BrowserUtils.openInBrowser(view.getContext(), intentUrl);
					} catch (final ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = intentUrl;
					return true;

				} catch (final Exception e)
				{

					if (UriUtils.shouldLoadInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (intentUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}

			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// A navigation to about:blank re-runs the last handled URL. If that URL used a
				// scheme sent to another app, it is passed through handleUrl again to relaunch the
				// app. Otherwise it is loaded in the WebView.
				boolean relaunch = false;

				// Decide from the last handled url whether to relaunch it
				final Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					final String lastUrlScheme = lastUri.getScheme();
					relaunch = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme)
								|| "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
								|| "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
				}

				if (relaunch)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}
			else
			{
				lastUrl = url;
				return false;
			}

		}

		/**
		 * Returns false on any launch failure. An errorResId of 0 suppresses the toast.
		 */
		private boolean startIntentForUrl(final String action, final Uri uri, final int errorResId)
		{
			lastUrl = uri.toString();
			try
			{
				final Intent intent = new Intent(action, uri);
				startActivity(intent);

				return true;
			} catch (final Exception ex)
			{
				if (errorResId != 0)
				{
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				// No Original Intent or other issue.
				return false;
			}
		}

		@Override
		public void onLoadResource(final WebView view, final String url)
		{
		}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{

			loading = false;

			if (refreshItem != null)
			{
				refreshItem.collapseActionView();
			}

			CookieSyncManager.getInstance().sync();

			// Drop the blank error page from the history
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{

			// about:blank is skipped because showErrorDialog loads it over a failed page.
			// currentUrl then still holds the failed address, which Retry and Refresh reload.
			if (!url.equals("about:blank"))
			{
				// Remember the page so it can be reloaded; the blank error
				// page is skipped
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();

		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
		{
			showErrorDialog(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				// After the renderer is gone this WebView cannot be used again. It is destroyed
				// and nulled, and returning true keeps the app process alive. Later calls guard on
				// webView != null.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{ // Implemented to capture events by URL.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// Safe handling
			if (url == null || url.equals(""))
			{
				// A null or empty URL is swallowed: returning true means the WebView loads
				// nothing.
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

	}

	/**
	 * ChromeClient handling the database quota and geolocation
	 * permission prompts.
	 */
	@SuppressWarnings("deprecation")
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
				final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
		{

			// Any quota request is granted at twice the estimate, for example 5 MB estimated gives
			// a 10 MB quota, whatever the current quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		/**
		 * Called when a page asks for the location; requests the location
		 * permissions if they are not granted yet.
		 * 
		 * @param origin
		 *            The origin for which Geolocation permissions are used.
		 * @param callback
		 *            A GeolocationPermissions.Callback for the invoked method.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// retain is false, so each page request is denied again and never cached.
			if (!geolocationEnabled)
			{
				// Location is disabled
				callback.invoke(origin, false, false);
				return;
			}

			// Currently user has authorised it
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website74612.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Website74612.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Allow without showing a dialog and just return
				callback.invoke(origin, true, false);
				return;
			}

			// These are kept for onRequestPermissionsResult and the dialog listeners. A newer
			// prompt overwrites a still-pending one.
			locationCallback = callback;
			locationOrigin = origin;
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website74612.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website74612.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				String warning = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								locationCallback.invoke(locationOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website74612.this, locationPermissions, 1);
								break;

							// Nothing to be done for other buttons
							case DialogInterface.BUTTON_NEUTRAL:
							default:
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						locationCallback.invoke(locationOrigin, false, false);
					}
				};

				new AlertDialog.Builder(Website74612.this).setMessage(warning).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
			}
			else
			{
				ActivityCompat.requestPermissions(Website74612.this, locationPermissions, 1);
			}
		}
	}
}
