/*
 * A concrete detail screen that pages through a channel's items, one RSSContentFragment per row,
 * and picks its menu from the item in view.
 */
package com.mivorio.dev16141.app15410;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicContentAdapter(this, getSupportFragmentManager());
    }

    public final class ClassicContentAdapter  extends ContentPagerAdapter {
        public ClassicContentAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        /**
         * Builds the page for the row the cursor is on. The body falls back through extractBody,
         * and the publish date is shown relative to now, or left empty when it is missing or
         * unparseable. openLinkInApp comes from the launch intent read in RSSContentActivity.
         */
        @Override
        public final Fragment buildFragment(Cursor cursor) {
            // Get info for the current row
            String itemTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String itemContent = extractBody(cursor);

            // Convert the date to something more user friendly
            String formattedPubDate = "";
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDate != null && !pubDate.equals("")) {
                Date published = DateParser.parse(pubDate);
                Date now = new Date();
                if (published != null) {
                    formattedPubDate = DateParser.formatRelative(published, now);
                }
            }
            return RSSContentFragment.newInstance(itemTitle, itemLink, itemContent, formattedPubDate, openLinkInApp);
        }
    }

	@Override
	protected final ViewPager createViewPager() {
        // RSSContentActivity.onCreate calls this, then sets the pager's offscreen limit and
        // adapter.
        return findViewById(R.id.pager);
	}

    /**
     * The refresh menu is used only when links open in the app and the current item has a
     * non-empty link; an empty cursor or a missing link counts as no link.
     */
    @Override
    protected final int getMenuResId() {
    	String link = "";
    	Cursor cursor = pagerAdapter.getCursor();
    	if (cursor != null) {
    		if (viewPager != null) {
        		// Reads the row the pager shows. onLoadFinished and onPageSelected invalidate the
        		// menu, so this runs again after loading and on each page change; an out-of-range
        		// position leaves the link empty.
        		if (cursor.moveToPosition(viewPager.getCurrentItem())) {
		            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        		}
    		}
    	}
		if (!openLinkInApp || link == null || link.equals("")) {
            return R.menu.rss_content_options_menu_no_refresh;
		}
		else {
			return R.menu.rss_content_options_menu;
		}
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return new String[] {};
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}
}
