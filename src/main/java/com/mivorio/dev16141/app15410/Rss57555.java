/*
 * Shows an RSS feed as a grid of cards by answering the settings RSSActivityBase asks for: the
 * feed URL and title from string resources, the adapter, the layout spans and decoration, and the
 * detail activity opened for an item. When the content view has a swipe_container, a swipe reloads
 * the feed. The spinner is shown and hidden through the base class's refresh-start and
 * refresh-stop callbacks.
 */
package com.mivorio.dev16141.app15410;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss57555 extends RSSActivityBase {

    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();
    /**
     * Static and built lazily in getItemBindingUtils, so all instances of this activity share one
     * binding helper.
     */
    private static CardItemBindingUtils bindingUtils;

	int linkActionMode = LinkAction.DETAIL;
	/**
	 * Passed both to the base class through isMediaSupported and to the adapter, so the two agree
	 * on media.
	 */
	private boolean mediaSupport = true;

    private SwipeRefreshLayout refreshLayout;

	@Override
	protected final int getLinkActionMode() {
		return linkActionMode;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss57555_rss_feed_url);
	}

	@Override
	protected final boolean isMediaSupported() {
		return mediaSupport;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The activity itself fills three of the adapter's arguments, and the aspect ratio is
		// fixed at 16:9.
		return new RSSItemAdapter(this,
				this, this, mediaSupport, "16:9");
	}

	@Override
	protected final String getAnalyticsType() {
		return "RSS";
	}

	@Override
	protected final String getAnalyticsTitle() {
		return getString(R.string.Rss57555_activity_title);
	}

	@Override
	protected final void onRefreshStopped() {
        // Null when the layout has no swipe_container, in which case both refresh callbacks do
        // nothing.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
	}

	@Override
	protected final void onRefreshStarted() {
		if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (bindingUtils == null) bindingUtils = new CardItemBindingUtils();
		return bindingUtils;
	}

	@Override
    protected int getLayoutColumns() {
        return 4;
    }
	
	@Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }
	
	@Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }
	
	@Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }
	
	@Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }
	
	@Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }
	
	@Override
    protected int getLayoutMinSpans() {
        return 4;
    }
	
	@Override
    protected int getLayoutStyle() {
        return 0;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final Intent getUpIntent() {
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of this activity and clears
		// activities above it; the HomeAsUp extra marks the intent as up navigation.
		Intent upintent = new Intent(this, Rss57555.class);
		upintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		upintent.putExtra("HomeAsUp", true);
		return upintent;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Rss57555_activity_title);

		// Looked up after super.onCreate; if the view is missing, swipe refresh stays off.
		refreshLayout = findViewById(R.id.swipe_container);
		if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
					// A swipe asks the base class to load the feed again, passing true.
					loadFeed(true);
				}
            });
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		// The base class's menu handling still runs after this menu is inflated.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
	@Override
    protected void setContentView() {
        // rss_main is the layout searched for swipe_container in onCreate.
        setContentView(R.layout.rss_main);
    }

}
