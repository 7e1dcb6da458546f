/*
 * RecyclerView that releases its adapter whenever it is detached from the window.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
public DetachingRecyclerView(Context context)
    {
    super(context);
    }

public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    }

public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);
    }

@Override
public void onDetachedFromWindow()
    {
    super.onDetachedFromWindow();
    // Passing true removes and recycles the current item views instead of keeping them, so the
    // detached list holds neither the adapter nor its item views.
    swapAdapter(null, true);
    }

}
