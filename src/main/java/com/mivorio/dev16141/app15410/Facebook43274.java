/*
 * Hosts one WebView in a toolbar activity and routes its navigation. onCreate configures the view
 * and picks the first page from an intent extra, then saved state, then a string resource, in that
 * order. UrlWebViewClient decides for each URL whether the WebView loads it or an external intent
 * is launched, records each decision in lastUrl so an about:blank navigation can replay it, and
 * tracks currentUrl for refresh and retry. PermissionChromeClient links page geolocation prompts
 * to runtime permissions, keeping the callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. Lifecycle callbacks pause, resume and destroy the WebView
 * and cookie sync.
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

public class Facebook43274 extends MivorioActivity
{
  /**
   * A value of -1 means not yet resolved; onCreate fills it once for each instance.
   */
  int themeId = -1;

  private int requestCode = -1;

  /**
   * When true, handleUrl sends ordinary links to the system browser unless
   * UriUtils.shouldLoadInWebView keeps them, and sms/smsto links skip their own branch and go
   * through that path instead.
   */
  private boolean openExternally = false;

  // True while the activity is between onResume and onPause.
  private boolean resumed;

  /**
   * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can re-expand the
   * refresh item if the menu is built while a page is loading.
   */
  private boolean loading = false;

  /**
   * Controls both the WebView geolocation setting in onCreate and the prompt handler; while false,
   * every page request for location is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives five zoom and viewport settings together in onCreate.
   */
  private boolean zoomEnabled = true;
  

  WebView webView;

  MenuItem refreshItem;


  /**
   * Holds the pending geolocation request between the prompt and onRequestPermissionsResult, which
   * answers it and clears both fields.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * Requested with request code 1, the code onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions =
      { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };



  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();


  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it; lookup
   * and invocation failures are swallowed, so a missing method means no call. Does nothing when
   * webView is null, as after onDestroy or onRenderProcessGone.
   */
  private void invokeWebViewMethod(String methodName) {
    //
    // Call the webview methods if they exist.
    //
    if (webView != null) {
      try {
        Method wvm = WebView.class.getMethod(methodName);
        wvm.invoke(webView);
      } catch (NoSuchMethodException e) {
        // Ignore. Just don't call it.
      } catch (IllegalAccessException e) {
        // Ignore.
      } catch (InvocationTargetException e) {
        // Ignore.
      }
    }
  }

  /**
   * Expands the refresh action view as a loading indicator; onPageFinished collapses it again.
   * refreshItem stays null until the options menu exists.
   */
  protected final void updateRefreshItem()
  {
    if (refreshItem != null) {
      refreshItem.expandActionView();
    }
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Facebook43274_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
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
    // Delegates to the shared checker, passing this activity and the key "material".
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Look up the theme only once.
    if (themeId == -1) {
      themeId = com.mivorio.dev16141.app15410.ThemeResolver.resolve(this);
    }

    setToolbarTitle(R.string.Facebook43274_activity_title);

    // The sync manager must exist before onResume, onPause and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(Facebook43274.this);

    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new PermissionChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new UrlWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Builds the path from the package name; for package a.b it becomes /data/data/a.b/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + Facebook43274.this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
  	// Mixed content mode and third-party cookie acceptance are API 21 calls, so they are set only
  	// from Lollipop on.
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
  	  webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
  	  CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
  	}

    if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Keeps pinch zoom but hides the on-screen zoom buttons.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

	// Hands each download URL and its MIME type to any app that can view them; if none exists, the
	// URL is opened in the browser through BrowserUtils.
	webView.setDownloadListener(new DownloadListener() {
	  public void onDownloadStart(String url, String userAgent,
		                          String contentDisposition, String mimetype,
		                          long contentLength) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(url), mimetype);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			BrowserUtils.openInBrowser(webView.getContext(), url);
		}
	  }
	});

    
    String targetPage = "";
	Intent intent = this.getIntent();
	if (intent != null) {
	    targetPage = intent.getStringExtra("com.mivorio.dev16141.app15410.NAVIGATION_PAGE");
	}
	if (targetPage != null && !targetPage.equals("")) {
		String url = "file:///android_asset/Facebook43274" + targetPage;
		webView.loadUrl(url);
	}
	else if (savedInstanceState != null) {
		webView.restoreState(savedInstanceState);
	}
	else {
		webView.loadUrl(getString(R.string.Facebook43274_webview_content));
	}

    // The same ad load is repeated in onDelayedAdLoad.
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // If a page started loading before the menu was built, the refresh item is expanded right away
    // to match.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      updateRefreshItem();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);    
  }


  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
  }

  @Override
  public void onDestroy() {
    // Destroying the view and nulling the field makes later calls that check webView, such as
    // invokeWebViewMethod, skip it.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key first walks the WebView history; the default handling runs only when there is
    // no page to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
      {
        if (webView != null) {
          // currentUrl is the last non-blank page that started, so after an error has replaced the
          // page with about:blank, refresh retries the failed page rather than the blank one.
          // reload() covers the case before any page has started.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          }
          else {
            webView.reload();
          }
        }
        break;
      }

      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Balances the startSync call in onResume.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
  {
    // Only request code 1 with a pending request is handled here; anything else goes to the
    // superclass.
    if (code != 1 || this.geoCallback == null || this.geoOrigin == null) {
      super.onRequestPermissionsResult(code, permissions, grantResults);
      return;
    }

    // Access is granted only if there is at least one result and every result is granted; an empty
    // array counts as denial. For example, [GRANTED, DENIED] gives false.
    boolean granted = grantResults.length > 0;

    if (grantResults.length > 0) {
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }

    this.geoCallback.invoke(this.geoOrigin, granted, false);
    // Clearing the fields sends any later result for code 1 to the superclass.
    this.geoCallback = null;
    this.geoOrigin = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // The saved state is restored in onCreate only when no navigation extra is present.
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

 private String currentUrl;

  final class PermissionChromeClient extends WebChromeClient
  {
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                         long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; an estimate of 5 MB gives a quota of 10 MB.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
    {
      if (Facebook43274.this.geolocationEnabled) {
        // When both location permissions are already held, the origin is granted at once without
        // any prompt.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook43274.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Facebook43274.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          // Stored before any prompt so that either the dialog listeners or
          // onRequestPermissionsResult can answer the same callback.
          Facebook43274.this.geoCallback = callback;
          Facebook43274.this.geoOrigin = origin;

          // When the system asks for a rationale, a dialog explains it first: OK requests the
          // permissions, while Cancel or dismissing the dialog denies the origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook43274.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Facebook43274.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String request = Facebook43274.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Facebook43274.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    Facebook43274.this.geoCallback.invoke(Facebook43274.this.geoOrigin, false, false);
                    break;
                  default:
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog)
              {
                Facebook43274.this.geoCallback.invoke(Facebook43274.this.geoOrigin, false, false);
              }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(Facebook43274.this).setMessage(request).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
            alert.create().show();
          }
          else {
            // No rationale needed, so the permissions are requested directly.
            ActivityCompat.requestPermissions(Facebook43274.this, locationPermissions, 1);
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class UrlWebViewClient extends WebViewClient
  {
    /**
     * Last URL this client handled or launched, starting empty; the about:blank branch of
     * handleUrl replays it.
     */
    String lastUrl = "";

    /**
     * Acts only when the failing URL is the current page, so failed subresources do not blank the
     * page. About:blank replaces the error page, and onPageStarted leaves currentUrl unchanged for
     * it, so Retry reloads the failed page. The dialog is skipped while the activity is paused or
     * finishing.
     */
    private void showRetryDialog(final WebView view, String failingUrl)
    {
      if (currentUrl != null && currentUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");
        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Facebook43274.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (Facebook43274.this.currentUrl != null) {
                view.loadUrl(Facebook43274.this.currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    }

    /**
     * lastUrl is recorded before the launch, so a failed launch is still replayed on about:blank.
     * Any exception from building or starting the intent shows a toast and returns false.
     */
    private boolean launchIntentForUri(Uri uri, String scheme)
    {
      this.lastUrl = uri.toString();
      try {
        Intent intent = BrowserUtils.createSmsIntent(uri, scheme);
        Facebook43274.this.startActivity(intent);
        return true;
      }
      catch (Exception e) { }
      Toast.makeText(Facebook43274.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

      return false;
    }

    /**
     * Also records lastUrl first; a fallbackStringId of 0 suppresses the toast when the launch
     * fails.
     */
    private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringId)
    {
      boolean launched;

      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Facebook43274.this.startActivity(intent);
        launched = true;
      } catch (Exception e) {
        if (fallbackStringId != 0) {
          Toast.makeText(Facebook43274.this.getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
        }
        launched = false;
      }

      return launched;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    public void onLoadResource (WebView view, String url)
    {
    }

    /**
     * Clears the loading state, collapses the refresh indicator and flushes cookies. Once the
     * about:blank placeholder has loaded, its history is cleared, so canGoBack in onKeyDown is
     * false there.
     */
    public void onPageFinished(WebView view, String url)
    {
      loading = false;
      if (refreshItem != null) {
        refreshItem.collapseActionView();
      }
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * about:blank is not stored in currentUrl, so refresh and retry keep pointing at the real
     * page.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      updateRefreshItem();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showRetryDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      String url = request.getUrl().toString();
      showRetryDialog(view, url);
    }
    
    /**
     * Returning true tells the system the crash was handled, so the app keeps running without a
     * WebView; later code checks webView for null.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
    	if (webView != null) {
    		webView.destroy();
    		webView = null;
    	}
        return true;
    }

    /**
     * Both overloads funnel into handleUrl so URL routing lives in one place.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl());
    }

    public boolean shouldOverrideUrlLoading(WebView view, String urlString)
    {
      // A null or empty URL is recorded and treated as handled, so nothing loads.
      if (urlString == null || urlString.equals("")) {
        this.lastUrl = urlString;
        return true;
      }

      Uri uri = Uri.parse(urlString);
      return handleUrl(view, uri);
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, false to let
     * the WebView load it. Checks run in a fixed order: app URIs, then tel, sms/smsto, mailto,
     * geo, market and vnd.youtube, then the openExternally path, the webkit asset, about:blank
     * replay, and finally loading in place.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      if (UriUtils.isAppUri(uri)) {
    	  if (!BrowserUtils.openAppUri(Facebook43274.this, uri)) {
              Toast.makeText(Facebook43274.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
    	  this.lastUrl = uri.toString();
    	  return true;
      }
      else if ("tel".equals(scheme)) {
        // Open the dialer.
        launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      else if (!Facebook43274.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchIntentForUri(IntentBuilder.buildUri(uri, 5432), scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (Facebook43274.this.openExternally) {
        // Keeps a URL in the WebView when UriUtils says so; otherwise converts it and opens it in
        // the browser. A missing browser only shows a toast and still counts as handled.
        Uri externalUri = null;
        String externalUrl = null;
        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            this.lastUrl = uriString;
            return false;
          }

          externalUri = IntentBuilder.toExternalUri(uri);
          externalUrl = externalUri.toString();

          try {
            // Open with the system browser.
            BrowserUtils.openInBrowser(view.getContext(), externalUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(Facebook43274.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          this.lastUrl = externalUrl;
          return true;
        } catch (Exception e1) {
          // Fall through and report the failure below.
        }

        // After any other exception, the toast shows the most specific name available: the
        // original URI if it belongs in the WebView, the converted URI if conversion succeeded, or
        // the original otherwise.
        if (UriUtils.shouldLoadInWebView(uri)) {
          Toast.makeText(Facebook43274.this.getApplicationContext(),
            Facebook43274.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
          this.lastUrl = uriString;
          return true;
        }

        if (externalUri != null) {
          Toast.makeText(Facebook43274.this.getApplicationContext(), Facebook43274.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
          this.lastUrl = externalUrl;
          return true;
        }

        Toast.makeText(Facebook43274.this.getApplicationContext(), Facebook43274.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        this.lastUrl = uriString;
        return true;
      }
      else if ("file:///android_asset/webkit/".equals(uriString)) {
        // This exact asset URL loads in place without touching lastUrl.
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(uriString)) {
        // If we have the last thing that launched an intent handy,
        // then just launch it again.
        uri = Uri.parse(this.lastUrl);
        // If the last URL used a scheme that the intent branches handle, or mivorio, handleUrl
        // runs again for it; for example, a tel link that opened the dialer is dialed again. Any
        // other last URL is loaded in the WebView.
        if (uri != null) {
          String checkScheme = uri.getScheme();
          if (("mivorio".equals(checkScheme)) || ("tel".equals(checkScheme)) || ("mailto".equals(checkScheme)) ||
                  ("geo".equals(checkScheme)) || ("market".equals(checkScheme)) || ("vnd.youtube".equals(checkScheme)) ||
                  ("sms".equals(checkScheme)) || ("smsto".equals(checkScheme))) {
            handleUrl(view, uri);
            return true;
          }
        }

        view.loadUrl(this.lastUrl);
        return true;
      }
      else {
        // Ordinary pages are recorded and left for the WebView to load.
        this.lastUrl = uriString;
        return false;
      }
    }
  }
}
