package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static Dashboard_000 startDashboard() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
    }

    @Test
    public void showsOneItemForEachTitle() {
        Dashboard_000 dashboard = startDashboard();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        ViewGroup grid = (ViewGroup) ((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(0);

        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
