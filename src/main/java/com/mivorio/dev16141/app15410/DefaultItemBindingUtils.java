package com.mivorio.dev16141.app15410;

import android.databinding.ViewDataBinding;

import com.mivorio.dev16141.app15410.databinding.DashboardItemBinding;

/**
 * Fills a dashboard card: its title, which also describes its image.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindItem(ViewDataBinding binding, String title) {
        DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
        itemBinding.itemTitle.setText(title);
        itemBinding.itemImage.setContentDescription(title);
    }
}
