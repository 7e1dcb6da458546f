/*
 * WebView subclass that adds a check for whether the content can still scroll horizontally in a
 * given direction.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context)
        {
        super(context);
        }

    public ExtendedWebView(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        }

    public final boolean hasHorizontalScrollRoom(int dx)
        {
        int xOffset = computeHorizontalScrollOffset();
        int xRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (xRange == 0)
            return false;
        // Example: range 1000 and extent 400 give xRange 600. At offset 0, a dx of -5 returns
        // false and a dx of 5 returns true. At offset 599 the right edge counts as reached, and a
        // dx of 0 is treated as a rightward scroll.
        if (dx < 0)
            return xOffset > 0;
        else
            return xOffset < (xRange - 1);
        }

    }
