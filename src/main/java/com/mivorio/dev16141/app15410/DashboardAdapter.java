/*
 * Makes one card per class name the activity lists, with titles taken by position from
 * activity_000_titles. Each card's image is kept at a fixed width-to-height ratio: a layout
 * listener recomputes the height from the laid-out width. The activity's ItemBindingUtils fills
 * the title.
 */
package com.mivorio.dev16141.app15410;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev16141.app15410.databinding.DashboardItemBinding;

/**
 * One card for each screen of the dashboard, titled from activity_000_titles, its image sized
 * to the given width:height ratio; a tapped card goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final DashboardActivity activity;
    private final OnItemClickListener listener;
    private final String[] titles;
    private final float aspectRatio;

    public DashboardAdapter(DashboardActivity activity, OnItemClickListener listener, String aspectRatio) {
        this.activity = activity;
        this.listener = listener;
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // The ratio must be two numbers around a colon; without a colon ratio[1] throws, and text
        // that is not a number makes parseFloat throw.
        String[] ratio = aspectRatio.split(":");
        // For example "16:9" gives 16 / 9 ≈ 1.778.
        this.aspectRatio = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(activity), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        binding.itemImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A width of 320 at 16:9 gives 320 / 1.778 ≈ 180.
                int height = Math.round((right - left) / aspectRatio);
                // Heights are set only when they differ, so the relayout below causes no second
                // change and no endless loop.
                if (view.getLayoutParams().height != height) {
                    view.getLayoutParams().height = height;
                    // Posting runs the relayout after the current layout pass has ended.
                    view.post(view::requestLayout);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The titles array needs an entry at every position the class names reach, or this index
        // throws.
        activity.getItemBindingUtils().bindItem(holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return activity.getClassNamesArray(activity).length;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the class name list does not change.
        return position;
    }
}
