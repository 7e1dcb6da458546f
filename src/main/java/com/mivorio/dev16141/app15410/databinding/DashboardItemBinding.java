/*
 * Wraps an inflated dashboard_item view and looks up its image and title once. The layout's root
 * must be a CardView, because inflate casts it; a layout with another root type throws
 * ClassCastException.
 */
package com.mivorio.dev16141.app15410.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev16141.app15410.R;

/**
 * Binding of the layout dashboard_item, written by hand.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(CardView root) {
        super(root);
        // itemRoot is the card itself, kept so that callers can style the whole card or handle
        // clicks on it.
        itemRoot = root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding((CardView) inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
