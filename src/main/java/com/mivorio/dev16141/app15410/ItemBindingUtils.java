package com.mivorio.dev16141.app15410;

import android.databinding.ViewDataBinding;

/**
 * Fills a list item's binding.
 */
public interface ItemBindingUtils {
    void bindItem(ViewDataBinding binding, String title);
}
