// Stand-in for the support library's ViewPager: shows one page of its adapter at a time, keeps the
// pages within the offscreen limit on each side, and moves to the next or previous page when a
// horizontal swipe goes past a quarter of its width and the page cannot scroll that way itself.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    /** Told of scrolling, of a newly selected page, and of a drag's start and end. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final SparseArray<View> pages = new SparseArray<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current;
    private int offscreenPageLimit = 1;
    private float downX;
    private float downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        clearPages();
        this.adapter = adapter;
        adapter.pager = this;
        current = 0;
        populate();
    }

    public void setOffscreenPageLimit(int limit) {
        // ViewPager raises a limit below 1 to 1, but this stub keeps any value.
        offscreenPageLimit = limit;
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return current;
    }

    /** Shows the page at item. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        // smoothScroll is ignored here: the stub jumps at once, whereas ViewPager animates when it
        // is true.
        int count = adapter == null ? 0 : adapter.getCount();
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = item != current;
        current = item;
        populate();
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    void dataSetChanged() {
        // Every page is destroyed and made again, whereas ViewPager asks getItemPosition and by
        // default keeps its pages.
        clearPages();
        setCurrentItem(current, false);
    }

    /** Whether page can scroll its own content the way a finger moving by dx pushes it. */
    protected boolean canScroll(View page, int dx) {
        return page.canScrollHorizontally(-dx);
    }

    private void clearPages() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            adapter.destroyItem(this, pages.keyAt(i), pages.valueAt(i));
        }
        pages.clear();
    }

    private void populate() {
        if (adapter == null) {
            return;
        }
        int first = current - offscreenPageLimit;
        int last = Math.min(current + offscreenPageLimit, adapter.getCount() - 1);
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            if (position < first || position > last) {
                adapter.destroyItem(this, position, pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        for (int position = Math.max(0, first); position <= last; position++) {
            if (pages.get(position) == null) {
                pages.put(position, adapter.instantiateItem(this, position));
            }
        }
        requestLayout();
        scrollTo(current * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < pages.size(); i++) {
            int left = pages.keyAt(i) * width;
            pages.valueAt(i).layout(left, 0, left + width, b - t);
        }
        scrollTo(current * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    private boolean track(MotionEvent event) {
        int dx = (int) (event.getX() - downX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View page = pages.get(current);
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)
                        && (page == null || !canScroll(page, dx))) {
                    dragging = true;
                    if (listener != null) {
                        listener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                    }
                }
                if (dragging) {
                    scrollTo(current * getWidth() - dx, 0);
                    if (listener != null && getWidth() > 0) {
                        // The offset turns negative when dragging toward the previous page,
                        // whereas ViewPager reports the page on the left with an offset from 0 up
                        // to 1.
                        listener.onPageScrolled(current, -dx / (float) getWidth(), -dx);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only a quarter of the width decides here, with no fling velocity and no
                    // SCROLL_STATE_SETTLING, unlike ViewPager.
                    int quarter = getWidth() / 4;
                    setCurrentItem(dx < -quarter ? current + 1 : dx > quarter ? current - 1 : current, true);
                    scrollTo(current * getWidth(), 0);
                    if (listener != null) {
                        listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                break;
        }
        return dragging;
    }
}
