package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager of item pages that leaves a horizontal swipe to the page's ExtendedWebView while the web
 * content can still scroll that way.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View page, int dx) {
        ExtendedWebView body = page.findViewById(R.id.content_body);
        return body != null ? body.hasHorizontalScrollRoom(-dx) : super.canScroll(page, dx);
    }
}
