/*
 * Shows feed items one per page in a ViewPager over the cursor supplied by the base content
 * activity. ClassicContentPagerAdapter turns each row into an RSSContentFragment, passing the
 * title, link, content and a publish time relative to now. The options menu chosen depends on
 * openLinkInApp and on whether the current page's item has a link.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected final DetailPagerAdapter createPagerAdapter() {
        return new ClassicContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected final ViewPager getPager() {
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    /**
     * Moves the shared cursor to the pager's current item to read its link. The refresh-capable
     * menu is returned only when links open in the app and that link is non-empty.
     */
    @Override
    protected final int getMenuResId() {
        int result;
        String link = "";
        Cursor c = pagerAdapter.getCursor();
        if ((null != c) && (null != viewPager)) {
            int position = viewPager.getCurrentItem();
            c.moveToPosition(position);
            link = c.getString(c.getColumnIndexOrThrow("link"));
        }
        result = ((!openLinkInApp) || (null == link) || (link.equals("")))
                ? R.menu.rss_content_options_menu_no_refresh
                : R.menu.rss_content_options_menu;
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    public final class ClassicContentPagerAdapter extends DetailPagerAdapter {

        public ClassicContentPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = RSSClassicContentActivity.getContent(cursor);
            String relativePubDate = "";
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if ((pubDate != null) && (!pubDate.equals(""))) {
                Date pubDateParsed = DateUtils.parse(pubDate);
                Date today = new Date();
                relativePubDate = (pubDateParsed != null) ? DateUtils.getRelativeTime(pubDateParsed, today) : "";
            }
            return RSSContentFragment.newInstance(title, link, content, relativePubDate, openLinkInApp);
        }
    }
}
