/*
 * Fills a feed card's three text views from plain strings.
 */
package com.mivorio.dev16141.app15410;

import android.databinding.ViewDataBinding;

import com.mivorio.dev16141.app15410.databinding.CardItemBinding;

/**
 * Fills a feed item's card: title, date and summary.
 */
public class CardItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindItem(ViewDataBinding binding, String title) {
        ((CardItemBinding) binding).itemTitle.setText(title);
    }

    @Override
    public void bindCard(ViewDataBinding binding, String title, String date, String summary) {
        CardItemBinding itemBinding = (CardItemBinding) binding;
        // The title goes through bindItem, so a subclass that overrides bindItem changes the card
        // title too.
        bindItem(binding, title);
        itemBinding.itemDate.setText(date);
        itemBinding.itemSummary.setText(summary);
    }
}
