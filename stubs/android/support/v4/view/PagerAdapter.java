// Stand-in for the support library's PagerAdapter: supplies the pages of a ViewPager.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    ViewPager pager;

    public abstract int getCount();

    /** Adds the page at position to container and returns its view. */
    public abstract View instantiateItem(ViewGroup container, int position);

    /** Removes the page at position, made by instantiateItem, from container. */
    public abstract void destroyItem(ViewGroup container, int position, View page);

    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
