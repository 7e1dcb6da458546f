/*
 * Shows one feed item. newInstance packs the title, link, body HTML, formatted date and link
 * policy into the fragment's arguments, and onCreateView reads them back to fill two text views
 * and an ExtendedWebView. The body is loaded with the item's link as its base URL, so relative
 * links and images in the HTML resolve against that page. Taps on links pass through
 * shouldOverrideUrlLoading, which either lets the web view navigate or hands the URL to the
 * browser.
 */
package com.mivorio.dev16141.app15410;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One feed item: its title, date and body. A link in the body opens in the page itself when
 * openLinkInApp is set, otherwise in the browser.
 */
public class RSSContentFragment extends Fragment {

    /**
     * The values go into a Bundle rather than fields so that they survive when the system
     * recreates the fragment; the keys must match the ones read in onCreateView.
     */
    public static Fragment newInstance(String title, String link, String content, String formattedPubDate, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", formattedPubDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.content_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.content_date)).setText(args.getString("date"));
        ExtendedWebView body = view.findViewById(R.id.content_body);
        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (args.getBoolean("openLinkInApp")) {
                    // Returning false lets the web view load the URL itself.
                    return false;
                }
                // If no app can open the URL, a short toast shows instead of a crash; true is
                // returned in both cases, so the web view stays on the item.
                try {
                    BrowserUtils.openInBrowser(webView.getContext(), url);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(webView.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        body.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "utf-8", null);
        return view;
    }
}
