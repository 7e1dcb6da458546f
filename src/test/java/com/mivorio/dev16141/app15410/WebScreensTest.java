/*
 * Checks, under Robolectric, the behaviour the nine web screens in SCREENS share. Each screen is
 * built by start from whatever class an intent names, then driven through its WebView's client,
 * chrome client and download listener, its toolbar menu and key events, as the shadows expose
 * them. Expected URLs and titles come from string resources whose names are built from the
 * screen's name. The PAGE extra picks a page under the screen's asset folder. Most tests loop over
 * every screen, so each check must hold for all nine.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra key holding a page path: the first test shows /help.html loading that file from the
     * screen's asset folder, and the link test shows a mivorio link passing its path here.
     */
    private static final String PAGE = "com.mivorio.dev16141.app15410.NAVIGATION_PAGE";
    /**
     * Simple class names in the app package. The first test relies on this order matching the
     * dashboard grid, so tile i opens SCREENS[i]. Each name is also the prefix of its string
     * resources and its asset folder.
     */
    private static final String[] SCREENS = {"Website9155", "Website205988", "Website312042", "Website336033",
            "Website347083", "Website74612", "Facebook14999", "Facebook43274", "Facebook_1585837567_9dff502060"};

    /**
     * Class.forName throws if the named class is absent, and asSubclass throws ClassCastException
     * if it is not an Activity. The controller, not the activity, is returned so callers can pause
     * or recreate it.
     */
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Explicit intent by class name alone; the package comes from the application context.
     */
    private static Intent intentFor(String screen) {
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.mivorio.dev16141.app15410." + screen);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Looks a string resource up by name at run time. getIdentifier gives 0 for an unknown name,
     * and getString(0) then throws Resources.NotFoundException, so a screen lacking its
     * _webview_content or _activity_title string fails here.
     */
    private static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void eachScreenOpensFromTheDashboardWithItsPageTitleAndSavedState() throws Exception {
        // Robolectric does not start the activity a click asks for; the shadow records the intent,
        // which the test pops with getNextStartedActivity and launches itself.
        Dashboard_000 dashboard = DashboardTest.startDashboard();
        // The recycler's first child is taken as the grid holding the tiles, so tile i is that
        // view's i-th child.
        ViewGroup grid = (ViewGroup) ((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < SCREENS.length; i++) {
            grid.getChildAt(i).performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            Activity screen = start(intent).get();
            // For the first screen the URL loaded during setup must equal the string named
            // Website9155_webview_content.
            assertEquals(string(screen, SCREENS[i] + "_webview_content"), shadowOf(webView(screen)).getLastLoadedUrl());
            assertEquals(string(screen, SCREENS[i] + "_activity_title"),
                    ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

            // The same intent plus PAGE: the path is joined to the asset folder named after the
            // screen, giving Website9155/help.html for the first one.
            screen = start(new Intent(intent).putExtra(PAGE, "/help.html")).get();
            assertEquals("file:///android_asset/" + SCREENS[i] + "/help.html", shadowOf(webView(screen)).getLastLoadedUrl());

            // pushEntryToHistory makes the shadow report that URL as current. recreate() rebuilds
            // the activity from its saved state, so the assertion checks the URL survives that
            // round trip rather than the default page loading again.
            ActivityController<? extends Activity> controller = start(intent);
            shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/read");
            controller.recreate();
            assertEquals("https://example.com/read", webView(controller.get()).getUrl());
        }
    }

    @Test
    public void linksOpenTheAppsTheyNameOrLoadInPlace() throws Exception {
        // Each pair is a link and the action its started intent must carry: tel dials, smsto
        // sends, and the other schemes view. The intent's data must be the link unchanged.
        String[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL}, {"sms:5551234", Intent.ACTION_VIEW},
                {"smsto:5551234", Intent.ACTION_SENDTO}, {"mailto:info@example.com", Intent.ACTION_VIEW},
                {"geo:52.5,13.4", Intent.ACTION_VIEW}, {"market://details?id=com.example", Intent.ACTION_VIEW},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW}};
        for (String name : SCREENS) {
            Activity screen = start(intentFor(name)).get();
            WebView webView = webView(screen);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            for (String[] link : links) {
                // true means the client handled the link instead of the WebView loading it.
                // Popping the started intent straight away means each iteration sees only its own.
                assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
                Intent started = shadowOf(screen).getNextStartedActivity();
                assertEquals(link[1], started.getAction());
                assertEquals(link[0], started.getDataString());
            }
            // A mivorio link opens the activity its host names, here Website74612, with the path
            // /contact.html passed as PAGE.
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website74612/contact.html"));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Website74612.class.getName(), started.getComponent().getClassName());
            assertEquals("/contact.html", started.getStringExtra(PAGE));
            // An https link must return false so the WebView loads it in place, and it must start
            // nothing.
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsTheCodesToast() throws Exception {
        Activity screen = start(intentFor("Website9155")).get();
        WebView webView = webView(screen);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, which produces the no-app case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "geo:52.5,13.4");
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        // A mivorio link to Nowhere must end in failed_to_open_url formatted with the whole link,
        // not in the map toast.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mivorio://Nowhere/x.html");
        assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://Nowhere/x.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndSpinsWhileItLoads() throws Exception {
        for (String name : SCREENS) {
            Activity screen = start(intentFor(name)).get();
            WebView webView = webView(screen);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

            // Page start must expand the refresh item's action view, and page finish must collapse
            // it.
            client.onPageStarted(webView, "https://example.com/page", null);
            assertTrue(refresh.isActionViewExpanded());
            client.onPageFinished(webView, "https://example.com/page");
            assertFalse(refresh.isActionViewExpanded());

            // Loading about:blank makes it the last loaded URL, so the refresh item must reload
            // the page the client saw, not simply reload about:blank. clickMenuItem returns true
            // only when the activity handled the item.
            webView.loadUrl("about:blank");
            assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
            assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void aLoadErrorBlanksThePageAndOffersRetry() throws Exception {
        for (String name : SCREENS) {
            ActivityController<? extends Activity> controller = start(intentFor(name));
            WebView webView = webView(controller.get());
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String page = "https://example.com/news/";

            client.onPageStarted(webView, page, null);
            // An error for the page being loaded must blank the WebView and show the titled
            // dialog. Its positive button must reload the failed page once the main looper is
            // idled.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadowOf(webView).getLastLoadedUrl());

            // A second error shows a new dialog, and its negative button must dismiss it.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());

            // An error for another URL than the started page, and one arriving after pause(), must
            // both show no dialog, so the latest dialog is still the one dismissed above.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/logo.png");
            controller.pause();
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void backGoesThroughThePageHistoryBeforeLeaving() throws Exception {
        for (String name : SCREENS) {
            Activity screen = start(intentFor(name)).get();
            // With two history entries the first back press must call goBack once and keep the
            // screen. After that goBack the shadow holds one entry, so the second press must
            // finish the activity.
            ShadowWebView webView = shadowOf(webView(screen));
            webView.pushEntryToHistory("https://example.com/blog/");
            webView.pushEntryToHistory("https://example.com/blog/post");

            pressBack(screen);
            assertEquals(1, webView.getGoBackInvocations());
            assertFalse(screen.isFinishing());
            pressBack(screen);
            assertTrue(screen.isFinishing());

            screen = start(intentFor(name)).get();
            // On a fresh screen, back pressed right after onRenderProcessGone must finish the
            // activity.
            webView(screen).getWebViewClient().onRenderProcessGone(webView(screen), null);
            pressBack(screen);
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Sends the down and up pair of a real press. Activity starts tracking back on the down event
     * and acts on the up, so the up alone would not be enough.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aDownloadGoesToAViewerOfItsTypeElseToTheBrowser() throws Exception {
        Activity screen = start(intentFor("Website336033")).get();
        String file = "https://example.com/shop/menu.pdf";
        // Without checkActivities, Robolectric records any started intent, so the first download
        // must start a VIEW intent typed application/pdf.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());

        // With checks on and only a browser registered for https VIEW intents, the typed PDF
        // intent no longer resolves. The listener must then fall back to viewing the link with no
        // type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(file, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void aLocationPromptIsDeniedWhileGeolocationIsOff() throws Exception {
        for (String name : SCREENS) {
            Activity screen = start(intentFor(name)).get();
            // Starts true, so the assertion fails unless the callback runs with allow false; a
            // prompt left unanswered also fails.
            boolean[] answer = {true};
            shadowOf(webView(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    (origin, allow, retain) -> answer[0] = allow);
            assertFalse(answer[0]);
        }
    }

    @Test
    public void theAdSlotStaysEmptyWhenTheProviderPlacesNoAd() throws Exception {
        for (String name : SCREENS) {
            Activity screen = start(intentFor(name)).get();
            // Idling runs the work posted during setup before the slot is checked; afterwards it
            // must hold no child and be GONE.
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup slot = screen.findViewById(R.id.contentAdLayout);
            assertEquals(0, slot.getChildCount());
            assertEquals(View.GONE, slot.getVisibility());
        }
    }
}
