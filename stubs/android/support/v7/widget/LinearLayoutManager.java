// Stand-in for the support library's LinearLayoutManager: one item per row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
        super(1);
    }

    /** Scrolls the item's row to the top, once the rows are laid out. */
    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    View row = view.grid.getChildAt(position);
                    if (row != null) {
                        view.scrollTo(0, row.getTop());
                    }
                }
            });
        }
    }

    /** The first item whose row is wholly in sight, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.grid.getChildCount(); i++) {
                View row = recyclerView.grid.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
