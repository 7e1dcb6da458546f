/*
 * Callback for a tapped item view, passed with that row's holder.
 */
package com.mivorio.dev16141.app15410;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
