/*
 * Shows one web page in a WebView, loading either a bundled asset page named by an intent extra,
 * the saved WebView state, or a default content URL from resources. PageClient decides for each
 * navigation whether the WebView loads it or whether it goes to a dialer, SMS, mail, map, store,
 * video or browser app. It also records the last started page in reloadUrl, which both the refresh
 * menu item and the connection-error dialog reload. ChromeClient parks a pending geolocation
 * callback that onRequestPermissionsResult later completes. Lifecycle methods forward pause and
 * resume to the WebView, start and stop cookie syncing, and save WebView state for onCreate to
 * restore.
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

public class Website336033 extends MivorioActivity {
	/**
	 * Both location permissions are requested together with request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	WebView webView;
	MenuItem refreshItem;
	/**
	 * True only between onResume and onPause; the connection-error dialog is shown only while it
	 * is true.
	 */
	private boolean resumed;
	/**
	 * -1 marks the theme as unresolved, so onCreate resolves it at most once.
	 */
	@SuppressWarnings("unused")
	int themeId = -1;
	private int pageIndex = -1;
	/**
	 * The two literals differ, so this is false: sms and smsto links take their own branch, and
	 * the external-browser branch in handleUrlLoading is skipped.
	 */
	private boolean externalLinks = "false".equals("true");
    private boolean pageLoading = false;
    /**
     * Evaluates to false, so the WebView setting is never turned on and every geolocation prompt
     * is denied at once.
     */
    private boolean geolocationEnabled = "false".equals("true");
    /**
     * Evaluates to true and drives the four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = "true".equals("true");
    /**
     * Held while the system permission request or the rationale dialog is open, so the answer can
     * be passed back to the WebView prompt; cleared once a result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    final class PageClient extends WebViewClient {
		/**
		 * Last URL handed to another app or allowed into the WebView; when the WebView reaches
		 * about:blank, this value is re-dispatched or reloaded.
		 */
		String lastUrl = "";

		/**
		 * Request-based overload that unwraps the URI and shares handleUrlLoading with the string
		 * overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
												WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlLoading(view, Uri.parse(url));
		}

		/**
		 * Records the URI before trying so the about:blank fallback can find it, returns true only
		 * if startActivity succeeded, and shows the given message on any exception unless the
		 * resource id is 0.
		 */
		private boolean launchIntent(String action, Uri uri, int noAppErrorResId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (noAppErrorResId != 0) Toast.makeText(getApplicationContext(),
						noAppErrorResId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same pattern as launchIntent, but the intent comes from BrowserUtils.createSmsIntent and
		 * the failure message is always the generic one.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = BrowserUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returning true means the app handled the URL and the WebView must not load it; false
		 * lets the WebView load it. Branches are tested in order and the first match wins, so app
		 * URIs are checked before any scheme. For example, "tel:123" goes to the dialer branch and
		 * returns true.
		 */
		private boolean handleUrlLoading(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!BrowserUtils.openAppUri(Website336033.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is recorded even when opening the app URI failed.
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				String telNumber = UriUtils.getPhoneNumber(uri);
				Uri telUri = IntentBuilder.buildUri(telNumber, 5432);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentBuilder.buildUri(uri, 5432);
				openExternalIntent(smsUri, scheme);
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentBuilder.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				Uri geoUri = IntentBuilder.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentBuilder.buildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentBuilder.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
			} else if (externalLinks) {
				String intentUrl = null;
				Uri intentUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					intentUri = IntentBuilder.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						BrowserUtils.openInBrowser(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else {
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
									UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = intentUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
									UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// On a blank page, go back to the last requested URL
				Uri lastUri = Uri.parse(lastUrl);
				// These schemes match the app-handing branches above plus "mivorio"; sending such
				// a URL back through handleUrlLoading relaunches the app rather than having the
				// WebView try to load it.
				boolean isAppAction = lastUri != null && (
						"mivorio".equals(lastUri.getScheme()) ||
						"tel".equals(lastUri.getScheme()) ||
						"mailto".equals(lastUri.getScheme()) ||
						"geo".equals(lastUri.getScheme()) ||
						"market".equals(lastUri.getScheme()) ||
						"vnd.youtube".equals(lastUri.getScheme()) ||
						"sms".equals(lastUri.getScheme()) ||
						"smsto".equals(lastUri.getScheme()));
				if (isAppAction) {
					handleUrlLoading(view, lastUri);
				} else {
					// Any other last URL is reloaded in the WebView, which moves it off the blank
					// page.
					view.loadUrl(lastUrl);
				}
			} else {
				lastUrl = url;
				return false;
			}
			// Every handled branch that does not return early ends here, so the WebView skips the
			// URL.
			return true;
		}

		/**
		 * Only a failure of the main page, whose URL equals reloadUrl, triggers the dialog;
		 * failing subresources with other URLs are ignored. Loading about:blank hides the error
		 * page, and onPageFinished then clears history. The dialog is skipped when the activity is
		 * paused or finishing, and Retry reads reloadUrl at click time.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			boolean showErrorDialog = reloadUrl != null && reloadUrl.equals(failingUrl);
			if (showErrorDialog) {
				view.loadUrl("about:blank");
				if (resumed && !Website336033.this.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website336033.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (reloadUrl != null) view.loadUrl(reloadUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Forwards the request URL so both error overloads share one handler.
			String url = request.getUrl().toString();
			handleLoadError(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state begun in onPageStarted by collapsing the refresh action view
			// that updateRefreshItem expanded, then flushes cookies.
			pageLoading = false;
			if (refreshItem != null) refreshItem.collapseActionView();
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page means Back cannot return to it and falls
			// through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so reloadUrl keeps pointing at the real page that refresh
			// and Retry should load.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		/**
		 * Once the renderer has died the WebView cannot be reused, so it is destroyed and nulled;
		 * later callers test webView for null. Returning true tells the system the crash was
		 * handled.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * When disabled, the prompt is denied. When both permissions are held, access is granted
         * without being remembered (the last argument is false). Otherwise the callback is parked
         * and permission is requested, either directly or after a rationale dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website336033.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website336033.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When no rationale is due for either permission, the system request is made
                    // directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website336033.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website336033.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website336033.this, locationPermissions, 1);
                    } else {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request; Cancel denies the parked callback.
                                // The cancel listener below also denies, so the page is not left
                                // waiting when the dialog is dismissed.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Website336033.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        new AlertDialog.Builder(Website336033.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    // Checks that a navigation page stays inside this activity's asset folder
    private static boolean isAssetPage(String page) {
		// For example, "/../x.html" parses to segments that include "..", so the page is rejected
		// and onCreate falls back to saved state or the default URL.
		for (String segment : Uri.parse("file:///android_asset/Website336033" + page).getPathSegments()) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

    // Calls a public no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String name) {
		// A WebView that was destroyed, in onDestroy or after a renderer crash, is skipped; a
		// method missing or failing by reflection is a no-op.
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolves the theme only when no value is set yet.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website336033_activity_title);

		// The CookieSyncManager instance must exist before onResume calls startSync and
		// onPageFinished calls sync.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl, so the first navigation already goes
		// through PageClient.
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
		// Mixed-content mode and third-party cookies are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands a download to any app for its MIME type; if none exists, the URL opens in a
		// browser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, final String contentDisposition, String mimetype, long contentLength) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(webIntent);
				} catch (ActivityNotFoundException anfe) {
					BrowserUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
		}
		// Load priority: a non-empty asset page that passes isAssetPage, then saved WebView state,
		// then the default content string.
		if (navigationPage != null && !navigationPage.equals("") && isAssetPage(navigationPage)) {
			String navigationUrl = "file:///android_asset/Website336033" + navigationPage;
			webView.loadUrl(navigationUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website336033_webview_content));
		}
        AdLoader.loadAd(Website336033.this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be built after a page has already started loading, so the refresh item is
		// expanded here if one is in progress.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website336033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    private static ActivityParentChecker parentChecker = new ActivityParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
	 */
	final protected void updateRefreshItem() {
		if (refreshItem != null) refreshItem.expandActionView();
	}

	/**
	 * Last non-blank page that started loading; null until the first page starts.
	 */
	private String reloadUrl;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (reloadUrl != null) {
					// Loads reloadUrl instead of calling reload(), because after an error the
					// WebView shows about:blank and reload() would reload that blank page.
					webView.loadUrl(reloadUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader
				.loadAd(Website336033.this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER, false);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed and nulled before super so later null checks see it gone.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when none remains does the activity
		// handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing until onResume starts them again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is accepted only for request code 1 while a prompt is parked. Access is
        // granted only if the results are non-empty and every entry is granted, so an empty array
        // denies. The parked fields are then cleared.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing paused in onPause, then marks the activity as
        // resumed so error dialogs may show.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved WebView state is restored in onCreate when no navigation extra is given.
		if (webView != null) webView.saveState(outState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
