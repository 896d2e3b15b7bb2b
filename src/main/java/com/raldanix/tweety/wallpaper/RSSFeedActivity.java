/*
 * Fills in the hooks of RSSActivityBase for a single feed: the feed URL and layout numbers come
 * from resources, item taps open RSSClassicContentActivity, and Up returns to this screen.
 * clearItems removes only the items of the channel stored under this feed URL.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Intent;
import android.view.Menu;

/**
 * The launcher: the feed list screen. Its feed URL, display mode and column count are the
 * resources feed_url, display_mode and column_count.
 */
public class RSSFeedActivity extends RSSActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_feed_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_feed_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getDisplayMode() {
        return getResources().getInteger(R.integer.display_mode);
    }

    @Override
    protected void prepareIntent(Intent intent) {
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.feed_url);
    }

    @Override
    protected int getColumnCount() {
        return getResources().getInteger(R.integer.column_count);
    }

    @Override
    protected FeedAdapter createAdapter() {
        // The activity itself serves as both the click listener and the share listener.
        return new FeedAdapter(this, this);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "RSS";
    }

    @Override
    protected String getAnalyticsTitle() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onRefreshComplete() {
    }

    @Override
    protected void clearItems() {
        // The subquery finds the channel whose link is this feed URL, which is unique among
        // channels; items of other channels stay.
        getContentResolver().delete(FeedContract.Items.CONTENT_URI,
                "channel_id IN (SELECT _id FROM channels WHERE link = ?)", new String[]{getFeedUrl()});
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP brings back an existing instance of this screen and closes the screens above
        // it, instead of stacking a new copy.
        return new Intent(this, RSSFeedActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public int getThemeResId() {
        return R.style.AppTheme;
    }
}
