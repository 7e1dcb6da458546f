/*
 * Lists one RSS feed's items and keeps them refreshed. Subclasses supply the feed URL and several
 * settings. onCreate and onResume call loadFeed, which makes sure a channel row exists, decides
 * from its last_update whether a refresh is due, and if so registers RSSResponseReceiver and
 * starts RssService. A cursor loader shows the channel's items, and the two receivers drive a
 * refresh indicator on the menu item through showRefreshing and hideRefreshing. Taps open an item
 * in a detail activity or the browser, depending on getLinkActionMode, and onPause unregisters
 * both receivers and stops the service.
 */
package com.mivorio.dev16141.app15410;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, CardListAdapter.OnItemClickListener, CardListAdapter.OnItemShareListener {
    /**
     * These are the values getLinkActionMode may return; onItemClick handles each of the three and
     * does nothing for any other value.
     */
    public static final class LinkAction {
        protected LinkAction () {
            // Prevent instantiation
        }

        public static final int DETAIL = 1;
        public static final int DETAIL_IN_APP_LINK = 2;
        public static final int EXTERNAL_BROWSER = 3;

        private static final int[] ALL_MODES = {DETAIL, DETAIL_IN_APP_LINK, EXTERNAL_BROWSER};

        /**
         * Returns a fresh copy on each call, so callers cannot change the shared array.
         */
        public static int[] values() {
            return ALL_MODES.clone();
        }
    }

    /**
     * Stays -1 until onCreate resolves it through ThemeResolver, which onCreate does only while it
     * is still -1; it selects the title passed to the detail screen.
     */
    int channelIndex = -1;

	/**
	 * This screen's feed URL, set in onCreate; both receivers match broadcasts against it.
	 */
	private String feedUrl;
	
	/**
	 * Set when showRefreshing runs before the menu exists, so that onCreateOptionsMenu can show
	 * the indicator once refreshMenuItem is found.
	 */
	private boolean refreshing;
	private MenuItem refreshMenuItem;
	
    /**
     * Non-null exactly while a refresh started by loadFeed is waiting for its completion
     * broadcast; loadFeed does nothing while it is set.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
	
	/**
	 * Row id of this feed's channel, -1 until loadFeed reads the row back; it scopes the item
	 * query and the last_update writes.
	 */
	private long channelId = -1;
	
	public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A FEED_STARTING action shows the indicator without checking the URL, while any other
            // broadcast must name this screen's feed; the STARTING extra then separates a progress
            // notice from the end of the run.
            String action = intent.getAction();
            String url = intent.getStringExtra("URL");
            boolean startFlag = intent.getBooleanExtra("STARTING", false);
            if (action.equals("com.mivorio.dev16141.app15410.intent.action.FEED_STARTING")) {
            	showRefreshing();
            }
            else {
	        	if (url == null || !url.equals(feedUrl)) return;
	        
	        	if (startFlag) {
		        	showRefreshing();
	        	}
	            else {
	            	// The run is over: the indicator is hidden, and the receiver is dropped so
	            	// loadFeed may start another refresh. last_update is stamped with the current
	            	// time, which the five-minute check in loadFeed later compares against.
	            	hideRefreshing();
	            	unregisterResponseReceiver();
	            	
	            	String lastUpdate = DateParser.currentDateString();
	            	ContentResolver contentResolver = getContentResolver();
	                // Remember when this channel was last refreshed
	                final ContentValues refreshDate = new ContentValues();
	                refreshDate.put("last_update", lastUpdate);
	                contentResolver.update(RSSFeedContract.ChannelsTable.CONTENT_URI,
	        				refreshDate,
	        				"_id=?",
	        				new String[] {"" + channelId});
	        	}
            }
        }
    }

	/**
	 * The null check means onCreate and the onResume that follows register only one receiver;
	 * onPause unregisters it and nulls the field.
	 */
	private void registerStartReceiver() {
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev16141.app15410.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
	
	public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are ignored.
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
            	showRefreshing();
            }
        }
    }
	
	protected abstract int getLinkActionMode ();
	
	@Override
	public final void onItemClick(Cursor cursor, int position) {
		if (position < 0) return;
		Intent intent = null;
		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		// Both detail modes open getDetailActivityClass and differ only in OPEN_LINK_IN_APP; the
		// browser mode builds no intent, so the extras below are skipped.
		switch (getLinkActionMode()) {
		case LinkAction.DETAIL:
			intent = new Intent(this, getDetailActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("OPEN_LINK_IN_APP", false);
			break;
		case LinkAction.DETAIL_IN_APP_LINK:
			intent = new Intent(this, getDetailActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("OPEN_LINK_IN_APP", true);
			break;
		case LinkAction.EXTERNAL_BROWSER:
			try {
	            BrowserUtils.openInBrowser(this, link);
			} catch (ActivityNotFoundException ex) {                        
                // If we can't open the link, advise the user
	            Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
		if (intent != null) {
			// These are the keys RSSContentActivity reads in onCreate: POSITION becomes the page
			// shown first, and CHANNELID limits its query to this channel.
			intent.putExtra("POSITION", position);
			intent.putExtra("CHANNELID", channelId);
			intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeResolver.getChannelTitle(this, channelIndex));
			intent.putExtra("SUPPRESS_ADMOB", false);
			intent.putExtra("SUPPRESS_ADS", false);
			intent.putExtra("UP_INTENT", getUpIntent());
			intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
			intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss57555);
	        try {
				ActivityLauncher.launch(this, intent);
			}
			catch (ActivityNotFoundException anfe) {
			}
		}
	}
	
	@Override
	public final void onItemShare(Cursor cursor, int position) {
		if (position < 0) return;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		StringBuilder message = new StringBuilder();
		// An empty link leaves the shared text empty; otherwise it is "link: title".
		if (!link.equals("")) {
			message.append(link).append(": ").append(title != null ? title : "");
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
	}
	
	/**
	 * Runs only when no refresh is pending and the feed URL is non-empty. With force, the timing
	 * check is skipped and onRefreshStarted is not called; the refresh menu item passes true,
	 * while onCreate and onResume pass false.
	 */
	public final void loadFeed(boolean force) {
        if (null == responseReceiver && feedUrl != null && !feedUrl.equals("")) {
    		// Create a channel for the current feed in the DB
			ContentResolver contentResolver = getContentResolver();
            final ContentValues channelData = new ContentValues();
            channelData.put("title", feedUrl);
            channelData.put("link", feedUrl);
			// The returned URI names the channel row whose last_update decides the refresh below,
			// and its id becomes channelId.
			Uri resultUri = contentResolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI, channelData);
	        
    		boolean doRefresh = false;

	        // Refresh when forced, when there is no last update, or when enough time has elapsed since it
			String lastUpdate = null;
    		String now = DateParser.currentDateString();
    		Cursor cursor = contentResolver.query(resultUri, null, null, null, null);
    		// With a null or empty cursor, doRefresh stays false and channelId keeps its previous
    		// value.
    		if (cursor != null && cursor.moveToFirst()) {
    			channelId = ContentUris.parseId(resultUri);
    			if (!force) {
	    			lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
	    			if (lastUpdate != null && !lastUpdate.equals("")) {
	    				Date refresh = DateParser.parse(lastUpdate);
	    				if (refresh != null) {
		                    // A refresh is due when last_update plus five minutes is before now.
		                    // Example: a last update of 10:00 gives 10:05; at 10:03 compareTo is
		                    // positive and nothing happens, and at 10:06 it is negative and a
		                    // refresh starts. Exactly 10:05 gives zero, which is not a refresh. If
		                    // now cannot be parsed, diff is -1 and a refresh starts.
		                    Calendar refreshTime = Calendar.getInstance();
		                    refreshTime.setTime(refresh);
		                    refreshTime.add(Calendar.MINUTE, 5);
		                    refresh = refreshTime.getTime();
		    				
		    				Date currentTime = DateParser.parse(now);
		    				long diff = (refresh != null && currentTime != null) ? refresh.compareTo(currentTime) : -1;
		    				if (diff < 0) {
		    					doRefresh = true;
		    				}
	    				}
	    				else {
	    					// An unparseable last_update counts as never refreshed.
	    					doRefresh = true;
	    				}
	    			}
	    			else {
	    				doRefresh = true;
	    			}
    			}
    			else {
    				// Force
   					doRefresh = true;
    			}
    			cursor.close();
    		}
    		
    		if (doRefresh) {
	        	if (!force) {
	        		onRefreshStarted();
	        	}
        		
        		// Registered before the service starts so its completion broadcast is not missed;
        		// while set, it also blocks further loadFeed calls.
        		IntentFilter filter = new IntentFilter("com.mivorio.dev16141.app15410.intent.action.FEED_PROCESSED");
        		filter.addCategory(Intent.CATEGORY_DEFAULT);
        		responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Clearing last_update means that if no completion broadcast arrives, as when
                // onPause stops the service and drops the receiver, the next loadFeed finds it
                // empty and refreshes again.
                final ContentValues updateData = new ContentValues();
                updateData.put("last_update", "");
                contentResolver.update(RSSFeedContract.ChannelsTable.CONTENT_URI,
        				updateData,
        				"_id=?",
        				new String[] {"" + channelId});
                

            	// start the service
            	Intent intent = new Intent(this, RssService.class);
            	intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            	startService(intent);
    		}
    		else {
    			unregisterResponseReceiver();
    		}
        }
	}

	protected abstract String getFeedUrl();
	protected abstract boolean isMediaSupported();
	protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();
	protected abstract void onRefreshStopped();
	protected abstract void onRefreshStarted();

    @Override
	protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}
	
	protected abstract Class<?> getDetailActivityClass();
	protected abstract Intent getUpIntent();
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected final void unregisterResponseReceiver() {
    	if (responseReceiver != null) {
        	unregisterReceiver(responseReceiver);
        	responseReceiver = null;
    	}
	}
	
	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it only records the
	 * request in refreshing for onCreateOptionsMenu.
	 */
	protected final void showRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshing = false;
		}
		else {
			// The menu is not created yet; show the state once it is
			refreshing = true;
		}
	}
	
	protected final void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		// onRefreshStopped is called even before the menu exists, and also from onPause whether or
		// not a refresh was running.
		onRefreshStopped();
		refreshing = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		feedUrl = getFeedUrl();

        if (channelIndex == -1) {
            channelIndex = ThemeResolver.getChannelIndex(this);
        }
        
        // Register to start
        registerStartReceiver();
        
        // loadFeed runs before initLoader so that channelId is already set when onCreateLoader
        // builds its selection.
        loadFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
	        LoaderManager lm = getLoaderManager();
	        // Loader id 1 is the only one onLoadFinished handles.
	        lm.initLoader(1, null, this);
        }
 
        AdLoader.loadAd(this, findViewById(com.mivorio.dev16141.app15410.R.id.contentAdLayout));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1)  {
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
		String where = "channel_id = ?";
		String[] args = new String[1];
		args[0] = Long.toString(channelId);
		
		CursorLoader cursorLoader = new CursorLoader(
				this,
				RSSFeedContract.ItemsTable.CONTENT_URI,
				projection,
				where,
				args, null);		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		if (loader.getId() == 1) {
			swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Replays a showRefreshing call that came before the menu existed.
		if (refreshing) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh) {
        	// Force a refresh
        	loadFeed(true);
        	return true;
        }
        else {
        	return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        // Both receivers are dropped and the service is stopped here; onResume registers the start
        // receiver again and calls loadFeed, which may start a new refresh.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
		
    	unregisterResponseReceiver();
		
		hideRefreshing();

        Intent intent = new Intent(this, RssService.class);
    	stopService(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Register to start
        registerStartReceiver();
		
		loadFeed(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
