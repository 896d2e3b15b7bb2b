/*
 * Builds the pager from the intent: CHANNELID picks the items, POSITION the first page, and
 * OPEN_LINK_IN_APP and UP_INTENT the page mode and the Up target. Subclasses supply the adapter,
 * the pager view, the menu and the restore step. The menu is rebuilt on every page change, and the
 * refresh, download and set-as-wallpaper entries act on the row at the pager's current item, read
 * through the adapter's shared cursor.
 */
package com.raldanix.tweety.wallpaper;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Base for item detail screens: pages through the channel's items in the feed list's order,
 * starting at the tapped POSITION.
 */
public abstract class RSSContentActivity extends AndromoActivity {
    protected DetailPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    /**
     * Read once in onCreate, so subclasses can pass it on to each page.
     */
    protected boolean openLinkInApp;
    /**
     * Null when the starter gave none; Up then only finishes this screen.
     */
    private Intent upIntent;

    protected abstract DetailPagerAdapter createPagerAdapter();

    protected abstract void onRestoreState(Bundle savedInstanceState);

    protected abstract ViewPager getPager();

    protected abstract int getMenuResId();

    /**
     * The item's content, else its description, else its summary.
     */
    public static String getContent(Cursor cursor) {
        // Checked in this order, so content beats description and description beats summary.
        for (String column : new String[]{"content", "description", "summary"}) {
            String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
            // An empty string counts as missing: content "" with description "d" yields "d".
            if ((value != null) && (!value.equals(""))) {
                return value;
            }
        }
        // An empty string, never null, when all three are missing.
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already run the setContentView hook, so getPager below can find
        // the pager view.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        openLinkInApp = intent.getBooleanExtra("OPEN_LINK_IN_APP", false);
        upIntent = intent.getParcelableExtra("UP_INTENT");
        setTitle(intent.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        pagerAdapter = createPagerAdapter();
        // A missing CHANNELID selects channel_id = -1; a null sort order leaves the provider's _id
        // order.
        pagerAdapter.setCursor(getContentResolver().query(FeedContract.Items.CONTENT_URI, null, "channel_id = ?",
                new String[]{Long.toString(intent.getLongExtra("CHANNELID", -1))}, null));
        viewPager = getPager();
        // The adapter has its cursor before the pager is attached, so getCount is right from the
        // first layout.
        viewPager.setAdapter(pagerAdapter);
        // Without smooth scrolling the tapped item shows at once; ViewPager clamps a POSITION past
        // the end to the last page.
        viewPager.setCurrentItem(intent.getIntExtra("POSITION", 0), false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change rebuilds the menu, so a subclass's onCreateOptionsMenu can
                // offer entries that depend on the current row.
                invalidateOptionsMenu();
            }
        });
        if (savedInstanceState != null) {
            // Runs after the pager is set up, so the subclass can restore its state onto it.
            onRestoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getMenuResId(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (upIntent != null) {
                    // Started before finish, so the parent screen takes this one's place.
                    startActivity(upIntent);
                }
                finish();
                return true;
            case R.id.refresh:
                // instantiateItem returns the fragment already held for that position, so this
                // reaches the WebView on screen.
                Fragment page = (Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                ((WebView) page.getView().findViewById(R.id.webview)).reload();
                return true;
            case R.id.download:
                download(false);
                return true;
            case R.id.set_as_wallpaper:
                download(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Downloads the current item's photo into Pictures; PhotoWallpaperReceiver acts when it is done.
     */
    private void download(boolean enableSetAs) {
        Cursor c = pagerAdapter.getCursor();
        // Building pages moves the shared cursor, so it is placed on the current item first.
        c.moveToPosition(viewPager.getCurrentItem());
        Uri uri = Uri.parse(c.getString(c.getColumnIndexOrThrow("media_link")));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file takes the URL's last path segment as its name, so a link ending in red.png
        // saves as Pictures/red.png.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The completion broadcast carries this id; it is saved with the flag so the receiver can
        // tell this download from others.
        long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        PhotoWallpaperReceiver.saveEnqueueState(this, id, enableSetAs);
    }
}
