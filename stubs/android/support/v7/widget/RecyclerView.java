// Stand-in for the support library's RecyclerView: a scrolling grid that lays out one view for
// every item of its adapter, in rows of its layout manager's span count, without recycling.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    final GridLayout grid;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        grid = new GridLayout(context);
        grid.setColumnCount(1);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A hint for recycling, which this stand-in does not do. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
        grid.setColumnCount(layoutManager.spanCount);
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // removeAndRecycleExistingViews is ignored, and all views are rebuilt either way.
        setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    void populate() {
        grid.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(position));
            holder.position = position;
            holder.itemId = adapter.getItemId(position);
            adapter.onBindViewHolder(holder, position);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            grid.addView(holder.itemView, params);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_POSITION;
        }

        /**
         * Only this notify method exists here; RecyclerView.Adapter also offers notifyItemChanged
         * and the other item-range methods.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        long itemId = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Stays the bound position even after the data changes, whereas RecyclerView gives
         * NO_POSITION for a removed item.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final long getItemId() {
            return itemId;
        }
    }

    public static class LayoutManager {
        final int spanCount;
        RecyclerView recyclerView;

        LayoutManager(int spanCount) {
            this.spanCount = spanCount;
        }
    }
}
