package com.mivorio.dev16141.app15410;

import android.databinding.ViewDataBinding;

/**
 * Fills a list item's binding.
 */
public interface ItemBindingUtils {
    void bindItem(ViewDataBinding binding, String title);

    /** Fills a card that also shows a date and a summary. */
    default void bindCard(ViewDataBinding binding, String title, String date, String summary) {
        bindItem(binding, title);
    }
}
