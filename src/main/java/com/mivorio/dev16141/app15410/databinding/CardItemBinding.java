/*
 * Wraps an inflated card_item view and looks up its title, date, summary and share views once, so
 * binders can set them without repeated findViewById calls. A view missing from the layout leaves
 * its field null.
 */
package com.mivorio.dev16141.app15410.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev16141.app15410.R;

/**
 * Binding of the layout card_item, written by hand.
 */
public class CardItemBinding extends ViewDataBinding {
    public final TextView itemTitle;
    public final TextView itemDate;
    public final TextView itemSummary;
    public final View itemShare;

    private CardItemBinding(View root) {
        super(root);
        itemTitle = root.findViewById(R.id.item_title);
        itemDate = root.findViewById(R.id.item_date);
        itemSummary = root.findViewById(R.id.item_summary);
        itemShare = root.findViewById(R.id.item_share);
    }

    /**
     * The constructor is private, so this method is the only way to create a binding.
     */
    public static CardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new CardItemBinding(inflater.inflate(R.layout.card_item, parent, attachToParent));
    }
}
