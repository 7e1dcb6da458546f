/*
 * Gives each pager page a new FrameLayout with a generated id and adds the fragment buildFragment
 * makes from that page's cursor row. destroyItem finds the fragment again through the frame's id
 * and removes it with the frame. Every page fragment carries the same tag, so the constructor can
 * find and drop pages left from an earlier instance.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pages over a cursor: each page holds the fragment that buildFragment makes from its row.
 */
public abstract class ContentPagerAdapter extends PagerAdapter {
    private static final String TAG = "ContentPagerAdapter";
    private final Context context;
    private final FragmentManager fragmentManager;
    private Cursor cursor;

    public ContentPagerAdapter(Context context, FragmentManager fm) {
        this.context = context;
        this.fragmentManager = fm;
        // Pages restored with the activity have lost their containers: the pager makes new ones.
        android.app.Fragment restored;
        // Each pass removes one tagged fragment and runs the removal at once, so the next
        // findFragmentByTag sees the next one; the loop ends when none is left.
        while ((restored = fm.findFragmentByTag(TAG)) != null) {
            fm.beginTransaction().remove(restored).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    public abstract Fragment buildFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(context);
        // A fresh id for each frame lets destroyItem find the fragment that lives in it.
        page.setId(View.generateViewId());
        container.addView(page);
        cursor.moveToPosition(position);
        fragmentManager.beginTransaction().add(page.getId(), buildFragment(cursor), TAG).commitAllowingStateLoss();
        // Runs the add at once, so the fragment is attached before the page goes back to the
        // pager.
        fragmentManager.executePendingTransactions();
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, View page) {
        android.app.Fragment fragment = fragmentManager.findFragmentById(page.getId());
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        // The frame is removed even when no fragment was found in it.
        container.removeView(page);
    }
}
