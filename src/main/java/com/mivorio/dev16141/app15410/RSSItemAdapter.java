/*
 * Fills each card from one cursor row of feed items through the activity's item binding utilities,
 * turning the stored pubdate string into a time relative to now.
 */
package com.mivorio.dev16141.app15410;

import android.database.Cursor;
import android.databinding.ViewDataBinding;

import java.util.Date;

/**
 * The cards of a feed's items: title, publication date relative to now, and summary.
 */
public class RSSItemAdapter extends CardListAdapter {

    public RSSItemAdapter(MivorioRecyclerActivity activity, OnItemClickListener clickListener,
                          OnItemShareListener shareListener, boolean mediaSupport, String aspectRatio) {
        super(activity, clickListener, shareListener);
    }

    @Override
    protected void bindCard(ViewDataBinding binding, Cursor cursor) {
        // A row whose pubdate is missing or cannot be parsed gets an empty date text rather than
        // failing.
        Date published = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        activity.getItemBindingUtils().bindCard(binding,
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                published == null ? "" : DateParser.formatRelative(published, new Date()),
                cursor.getString(cursor.getColumnIndexOrThrow("summary")));
    }
}
