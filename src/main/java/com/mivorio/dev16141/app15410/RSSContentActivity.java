/*
 * Shows one channel's items as swipeable pages. onCreate reads the feed, start position and
 * display options from the launch intent, asks the subclass for its pager and adapter, and starts
 * loader 1. When the cursor arrives, it goes to the adapter and the pager jumps to the start
 * position. Subclasses also supply the menu resource, to which onCreateOptionsMenu adds a share
 * action; the share and up actions read the current pager item or the stored up intent.
 */
package com.mivorio.dev16141.app15410;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;
    protected ContentPagerAdapter pagerAdapter;

    String feedTitle = "";
    boolean openLinkInApp = false;
    int selectedPosition = -1;
    /**
     * This is 0 when launched without extras and -1 when the extras lack CHANNELID; either way, it
     * is the value matched against channel_id.
     */
    private long channelId = 0;
    /**
     * This is -1 without extras; otherwise it is POSITION, with 0 as the default.
     */
    private int startPosition = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    /**
     * When set, items are also filtered by the channel's stored refresh date; see onCreateLoader.
     */
    private boolean onlyShowItemsInFeed = false;
    private Intent upIntent;

    protected abstract int getMenuResId();
    protected abstract ContentPagerAdapter createPagerAdapter();
    protected abstract ViewPager createViewPager();

    @Override
	protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get data about the feed from the launch intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // A missing FEED_LIST_ACTIVITY_TITLE gives null, which becomes an empty title for the
        // toolbar and analytics.
        if (feedTitle == null) {
            feedTitle = "";
        }
        setToolbarTitle(feedTitle);

        viewPager = createViewPager();
        // Keeps two pages on each side of the current one built, so neighbouring fragments are
        // ready when swiping.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Page changes come back to onPageSelected.
        viewPager.setOnPageChangeListener(this);

        LoaderManager lm = getLoaderManager();
        lm.initLoader(1, null, this);

        if (!suppressAds) {
            AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
        }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
        		"_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        // Pull only items that match the feed selected
        String cid = Long.toString(channelId);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = cid;
        String where = "channel_id = ?";

        // Example: channel 7 with a value stored under key "7" gives the selection channel_id = ?
        // AND last_update >= ? with arguments 7 and that value. With no stored value, only the
        // channel filter is used.
        if (onlyShowItemsInFeed) {
            // See if we have data about when the last successful update occurred
            final String REFRESH_DATES = "com.mivorio.dev16141.app15410.RssRefreshDates";
            // Entries are keyed by the channel id as a string.
            SharedPreferences settings = getSharedPreferences(REFRESH_DATES, MODE_PRIVATE);
            String lastUpdate = null;
            if (settings != null) {
                lastUpdate = settings.getString(cid, null);
            }
            if (lastUpdate != null) {
                where += " AND last_update >= ?";
                selectionArgs = new String[2];
                selectionArgs[0] = cid;
                selectionArgs[1] = lastUpdate;
            }
        }

        CursorLoader cursorLoader = new CursorLoader(
                this,
                RSSFeedContract.ItemsTable.CONTENT_URI,
                projection,
                where,
                selectionArgs, null);
		
		return cursorLoader;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The subclass picks the menu, possibly from the current item; the share item is added on
		// top of it in every case.
		getMenuInflater().inflate(getMenuResId(), menu);
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        if (!suppressAds) {
            AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader loader) {
        // Clears the adapter's cursor when the loader's data goes away.
        pagerAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		if (loader.getId() == 1) {
			if (pagerAdapter != null) {
				pagerAdapter.swapCursor(cursor);
			}
			if (viewPager != null) {
                // Moves to the saved page without a smooth scroll.
                viewPager.setCurrentItem(startPosition, false);
            }
			// The menu depends on the current item, which is only known once the cursor is here.
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        switch (id)
        {
        	case android.R.id.home:
	        {
                // Without an up intent, the case breaks out and the superclass handles home.
                if (upIntent != null) {
                    ActivityLauncher.launch(this, upIntent);
                    return true;
                }
                break;
	        }
            case R.id.share:
            {
                int currentItem = viewPager.getCurrentItem();
                String itemTitle = "";
                String itemLink = "";
                Intent sendIntent = null;
                Cursor cursor = pagerAdapter.getCursor();
                if (currentItem >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(currentItem);
                    itemTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The message is the title, then the link: title T and link L give "T: L", and
                    // an empty title gives just L.
                    StringBuilder message = new StringBuilder();
                    if (itemTitle != null && !itemTitle.equals("")) {
                        message.append(itemTitle).append(": ");
                    }
                    message.append(itemLink);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
                }
                // Nothing is shared before the items load or when the channel has none.
                if (sendIntent != null) {
                    // The intent goes straight to startActivity, without the chooser the list
                    // screen wraps around its share intent.
                    startActivity(sendIntent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * A new page: a cursor delivered later keeps it, and the menu is made again for its item.
	 */
	@Override
	public final void onPageSelected(int i) {
		startPosition = i;
		supportInvalidateOptionsMenu();
	}

	@Override
	public final void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Never returns null: when content, description and summary are all null or empty, the result
     * is an empty string. Example: empty content and a null description, with summary S, return S.
     */
    protected static String extractBody(Cursor cursor) {
        // if there is no content for this item, fall back to the description, then the summary
        String itemContent = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (itemContent == null || itemContent.equals("")) {
            itemContent = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (itemContent == null || itemContent.equals("")) {
            itemContent = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (itemContent == null) {
                itemContent = "";
            }
        }
        return itemContent;
    }
}
