package com.mivorio.dev16141.app15410;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Screen whose content is the RecyclerView `recycler`, filled by createAdapter() and laid out in
 * a grid whose span count follows the layout hooks.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this,
                getLayoutStyle() == 0 ? getSpanCount() : getLayoutColumns()));
        if (getDecorationType() != 0) {
            int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.setPadding(spacing, spacing, spacing, spacing);
        }
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * Hands the cursor to the list's adapter when it shows cursor rows.
     */
    public void swapCursor(Cursor cursor) {
        if (recyclerView.getAdapter() instanceof CardListAdapter) {
            ((CardListAdapter) recyclerView.getAdapter()).swapCursor(cursor);
        }
    }

    /**
     * As many spans of the minimum span size as the screen width holds (at least as many as the
     * maximum span size asks for, unless the natural span size is matched), kept between the
     * minimum and the orientation's maximum.
     */
    int getSpanCount() {
        Configuration configuration = getResources().getConfiguration();
        int spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
        if (!getLayoutMatchNaturalSpanSize() && getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(1, Math.min(Math.max(spans, getLayoutMinSpans()), maxSpans));
    }
}
