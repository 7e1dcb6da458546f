/*
 * Dashboard screen that fills in its base dashboard activity's settings through overrides
 * returning constants (grid spans, decoration, background, toolbar, sharing and ads flags) and
 * turns a tapped grid item into an activity launch. A click maps the item's adapter position to a
 * class name and a title from two parallel string arrays. When shared elements are on, the click
 * also names the tapped card, image and title views and pairs them, along with system bar and
 * toolbar views, under transition names chosen by the target theme's app bar layout. After each
 * launch the static DetailState is reset, and item binding helpers are created lazily in a static
 * field.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev16141.app15410.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity
        implements OnItemClickListener, AnalyticsTracked
{
/**
 * As a compile-time true constant, this makes isParentReachable return false without ever
 * consulting helper.
 */
private static final boolean rootDashboard = true;
    private static DefaultItemBindingUtils itemBindingUtils;
    private static MivorioActivity.ActivityParentChecker helper = new MivorioActivity.ActivityParentChecker();

    private boolean ready = true;
    private boolean animating = true;

    /**
     * CLEAR_TOP means that if an instance of this dashboard is already in the task, the activities
     * above it are finished instead of a new copy being stacked on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "3:1");
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads from the given context's resources, whereas getParentClassNamesArray uses this
        // activity's own; both return the class-name array that onItemClick indexes by position.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    /**
     * Landscape allows one more span than portrait (5 versus 4); like its neighbours, this
     * override returns a fixed value.
     */
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isParentReachable() {
        // The && short-circuits: with rootDashboard true the left side is false, so
        // helper.isParentReachable is never called and the result is always false.
        return !isRootDashboard() && helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    /**
     * Walks the tree depth-first, clearing each background drawable's callback so it holds no
     * reference back to its view. Children are visited before removeAllViews runs on their parent,
     * because after removal getChildCount would be zero and they would be skipped.
     */
    private void unbindDrawables(View view)
        {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }


@Override
protected void setContentView() {
setContentView(R.layout.material_dashboard_vertical_main);
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
    String [] titles;
    String [] classes;

    titles = getResources().getStringArray(R.array.activity_000_titles);
    classes = getResources().getStringArray(R.array.activity_000_classes);

    // Positions past the end of the classes array are ignored, as is NO_POSITION (-1) from a
    // holder the adapter is updating. The titles array is read at the same index, so it needs at
    // least as many entries as classes.
    if (position >= 0 && position < classes.length)
        {

                String activityName, title;
        Pair[] pairs;
        if (useSharedElements) {
            String className = classes[position];
            // Looks up which app bar layout the target activity's theme uses; the switch turns it
            // into two flags, and any other layout id leaves both false.
            int appBarLayoutResId = ThemeAttrs.resolveAttr(ThemeAttrs.themeFor(this, className), R.attr.app_bar_layout);
            boolean hasCollapsing = false;
            boolean hasNoImage = false;
            switch (appBarLayoutResId) {
                case R.layout.standard_app_bar_no_image:
                    hasNoImage = true;
                    break;
                case R.layout.collapsing_app_bar_no_image:
                    hasCollapsing = true;
                    hasNoImage = true;
                    break;
                case R.layout.collapsing_app_bar_with_image:
                    hasCollapsing = true;
                    break;
            }
            // The cast assumes items were bound with DashboardItemBinding; any other binding type
            // would throw ClassCastException here.
            DashboardItemBinding genericBinding = (DashboardItemBinding) binding;
            CardView itemRootView = genericBinding.itemRoot;
            if (itemRootView != null) {
                    // Appending itemId keeps each card's transition names distinct across the
                    // grid.
                    ViewCompat.setTransitionName(itemRootView, "item_root_" + itemId);
                }

                ImageView itemImageView = genericBinding.itemImage;
                if (itemImageView != null) {
                    ViewCompat.setTransitionName(itemImageView, "item_image_" + itemId);
                }

                View sbView = findViewById(android.R.id.statusBarBackground);
                View nbView = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View,String>> pairsList = new ArrayList<>(8);
                if (itemImageView != null) {
                    String name;
                    Drawable imageDrawable = itemImageView.getDrawable();
                    // A plain color fill or a target with no image pairs this view with the app
                    // bar, and otherwise with the target's image. For example, if the target uses
                    // collapsing_app_bar_with_image and the card shows a bitmap, the image maps to
                    // "activity_image" and the title below maps to "collapsing_toolbar".
                    if ((imageDrawable instanceof ColorDrawable) || hasNoImage) {
                        name = "app_bar_layout";
                    } else {
                        name = "activity_image";
                    }
                    pairsList.add(new Pair<View, String>(itemImageView, name));
                }

                TextView itemTitleView = genericBinding.itemTitle;
                if (itemTitleView != null) {
                    ViewCompat.setTransitionName(itemTitleView, "item_title_" + itemId);
                    pairsList.add(new Pair<View, String>(itemTitleView, hasCollapsing ? "collapsing_toolbar" : "toolbar"));
                }

                // The status and navigation bar backgrounds are paired under the framework's own
                // shared-element names, and the toolbar is added last.
                pairsList.add(new Pair<View, String>(sbView, "android:status:background"));
                pairsList.add(new Pair<View, String>(nbView, "android:navigation:background"));
                pairsList.add(new Pair<View, String>(toolbarView, "toolbar"));

                activityName = classes[position];
                title = titles[position];
                // At most five pairs are added, so the initial capacity of eight is never
                // exceeded.
                pairs = pairsList.toArray(new Pair[pairsList.size()]);
        } else {
                activityName = classes[position];
                title = titles[position];
                // With shared elements off, an empty array is passed, so no views are paired.
                pairs = new Pair[0];
        }
            ActivityLauncher.launch(this, activityName, title, pairs);
            // DetailState is static and shared; it is reset only after a launch, so an
            // out-of-range click that is ignored leaves it untouched.
            DetailState.pendingDetail = false;
            DetailState.pendingIndex = 0;
        }
    }

@Override
public void onItemClick(View view, ItemViewHolder holder) {
    // Forwards the holder's adapter position, item id and binding to the four-argument handler,
    // which does all the work.
    onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
}

public DashboardItemBinding getBinding(ViewDataBinding binding)
{
        // Class.cast passes null through and throws ClassCastException for any other binding type.
        return DashboardItemBinding.class.cast(binding);
}

public Class<DashboardItemBinding> getItemBindingClass()
{
        return DashboardItemBinding.class;
}

@Override
public ItemBindingUtils getItemBindingUtils()
{
        // Created on the first call and kept in a static field, so every instance of this activity
        // shares one DefaultItemBindingUtils.
        if(itemBindingUtils==null){itemBindingUtils = new DefaultItemBindingUtils();}
        return itemBindingUtils;
        }

        }
