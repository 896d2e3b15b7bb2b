/*
 * Base for feed list activities that show channel items in a RecyclerView grid. onCreate takes the
 * feed URL from the subclass, registers a start receiver, and calls refreshFeed before starting a
 * cursor loader over the channel's items. refreshFeed finds the channel row and skips the fetch if
 * the last update is under five minutes old. Otherwise it registers a response receiver and starts
 * RssService. Both receivers match broadcast URLs against feedUrl to show or hide the refresh
 * action view, and completion stamps last_update. onPause unregisters both receivers and stops the
 * service, and onResume registers and refreshes again.
 */
package com.raldanix.tweety.wallpaper;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        FeedAdapter.OnItemClickListener,
        FeedAdapter.OnItemShareListener {

    /**
     * Set by onCreate from getFeedUrl; both receivers compare incoming URLs against it.
     */
    private String feedUrl;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;

    /**
     * Index of this class's name in the activity_000_classes array. It is set once in onCreate,
     * stays -1 if the class is not listed, and is passed to FeedTitles for the detail title.
     */
    int sourceIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Non-null exactly while the start receiver is registered.
     */
    private RSSStartReceiver startReceiver;
    /**
     * Non-null while a refresh is in flight. refreshFeed will not start another while it is set.
     */
    private RSSResponseReceiver responseReceiver;
    /**
     * Id of the channel row found by refreshFeed, or -1 before one is found. It filters the
     * loader's items, goes into detail intents, and keys the last_update writes.
     */
    private long channelId = -1;
    /**
     * Records that showRefreshing ran before the menu existed, so onCreateOptionsMenu can replay
     * it.
     */
    private boolean refreshPending;

    /**
     * Layout sizes filled in by the first global layout pass in onCreate.
     */
    int columnWidth = 0;
    int thumbHeight = 0;
    int spanCount = 0;
    int itemWidth = 0;

    /**
     * The null check keeps onCreate and the later onResume from registering a second receiver.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.raldanix.tweety.wallpaper.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    /**
     * Child classes need to override this to return their display mode
     */
    protected abstract int getDisplayMode();

    /**
     * Child classes need to override this to further prepare the Intent just before starting the activity
     */
    protected abstract void prepareIntent(Intent intent);

    @Override
    public final void onItemClick(Cursor cursor, final int position) {
        if (position >= 0) {
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;

            switch (getDisplayMode()) {
                case DisplayMode.INTERNAL:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.get(this, sourceIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", getThemeResId());
                    break;

                case DisplayMode.IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.get(this, sourceIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", getThemeResId());
                    break;

                case DisplayMode.EXTERNAL:
                    try {
                        UrlLauncher.launchUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intent != null) {
                prepareIntent(intent);
                try {
                    IntentUtils.startSafely(this, intent);
                } catch (ActivityNotFoundException e) { /*do nothing*/ }
            }
        }
    }

    /**
     * Sub-classes must return the feed URL in this method.
     */
    protected abstract String getFeedUrl();

    /**
     * Does nothing while a refresh is in flight or when the URL is null or empty. A forced call
     * skips the age check but still needs the channel row to be found.
     */
    public final void refreshFeed(boolean forced) {
        if ((responseReceiver == null) && (feedUrl != null) && (!feedUrl.equals(""))) {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // Inserts a channel row with the URL as both title and link. The row the returned URI
            // points to is queried next, and its id becomes channelId.
            Uri uri = cr.insert(FeedContract.Channels.CONTENT_URI, values);
            String syncDate = DateUtils.now();

            // Always true here, so REMOVE_ITEMS_NOT_IN_FEED is always sent as false.
            boolean acceptCloseEnough = true;
            boolean shouldRefresh = false;

            Cursor c = cr.query(uri, null, null, null, null);
            // If no row comes back, shouldRefresh stays false and the fetch is skipped.
            if (c != null && c.moveToFirst()) {
                channelId = ContentUris.parseId(uri);
                shouldRefresh = forced;
                if (!shouldRefresh) {
                    String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                    if ((lastUpdate == null) || (lastUpdate.equals(""))) {
                        shouldRefresh = true;
                    } else {
                        // Refreshes only when the last update plus five minutes is before now. For
                        // example, last_update 10:00 gives a limit of 10:05: a sync at 10:04
                        // skips, while one at 10:06 refreshes. If either date fails to parse, it
                        // refreshes.
                        Date lastUpdateDate = DateUtils.parse(lastUpdate);
                        if (lastUpdateDate != null) {
                            Calendar cal1 = Calendar.getInstance();
                            cal1.setTime(lastUpdateDate);
                            cal1.add(Calendar.MINUTE, 5);
                            Date dateLimit = cal1.getTime();
                            Date syncDateParsed = DateUtils.parse(syncDate);
                            shouldRefresh = ((dateLimit != null) && (syncDateParsed != null))
                                    ? (dateLimit.compareTo(syncDateParsed) < 0)
                                    : true;
                        } else {
                            shouldRefresh = true;
                        }
                    }
                }
                c.close();
            }

            if (shouldRefresh) {
                // A forced refresh keeps the current items on screen, while an automatic one
                // clears them first.
                if (!forced) {
                    clearItems();
                }

                // Registered before the service starts so the completion broadcast cannot be
                // missed. Setting the field also marks the refresh as in flight.
                IntentFilter responseFilter = new IntentFilter(
                        "com.raldanix.tweety.wallpaper.intent.action.FEED_PROCESSED");
                responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, responseFilter);

                // Blanking last_update means a fetch cut short, for example by onPause stopping
                // the service, is redone on the next refreshFeed, because an empty value always
                // refreshes.
                ContentValues values2 = new ContentValues();
                values2.put("last_update", "");
                cr.update(FeedContract.Channels.CONTENT_URI, values2,
                        "_id=?",
                        new String[]{"" + channelId});

                Intent msgIntent = new Intent(this, RssService.class);
                msgIntent.putExtra("URL", feedUrl);
                msgIntent.putExtra("CHANNEL_ID", channelId);
                msgIntent.putExtra("MEDIA_SUPPORT", true);
                msgIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", !acceptCloseEnough);
                startService(msgIntent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    @Override
    public final void shareItem(Cursor cursor, int position) {
        if (position >= 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared text is the link followed by ": "; an empty or missing link is sent as
            // empty text.
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String origText = (null != link) ? link : "";
            if (!origText.equals("")) {
                origText += ": ";
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, origText);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    protected abstract int getColumnCount();

    protected abstract FeedAdapter createAdapter();

    protected abstract String getAnalyticsCategory();

    protected abstract String getAnalyticsTitle();

    protected abstract void onRefreshComplete();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsCategory();
    }

    protected abstract void clearItems();

    /**
     * Sub-classes implementations must return the Class for their corresponding detail activity.
     */
    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sub-classes implementations must return the up intent for their corresponding detail activity.
     */
    protected abstract Intent getUpIntent();

    public abstract int getThemeResId();

    protected final void unregisterResponseReceiver() {
        if (null != responseReceiver) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * If the menu is not built yet, the request is kept in refreshPending and replayed from
     * onCreateOptionsMenu.
     */
    protected final void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Calls onRefreshComplete even when there is no menu item, and cancels any pending show.
     */
    protected final void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        onRefreshComplete();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        // The grid starts with getColumnCount spans. The layout listener replaces this once the
        // real width is known.
        layoutManager = new GridLayoutManager(this, getColumnCount());
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        if (recyclerView != null) {
            //noinspection deprecation
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public final void onGlobalLayout() {
                            if (recyclerView != null) {
                                int columnCount = getColumnCount();

                                float density = getResources().getDisplayMetrics().density;
                                // The cast applies before doubling. For example, 3 columns at
                                // density 2.0 give (int) 6.5 = 6, then 12 px.
                                int margin = (int) (columnCount * density + 0.5f) * 2;

                                int availableWidth = recyclerView.getWidth() - margin;
                                int screenOrientation = getResources().getConfiguration().orientation;

                                if (columnCount > 1) {
                                    if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        // This layout is being shown in landscape
                                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                        Display display = wm.getDefaultDisplay();
                                        int displayHeight = display.getHeight();  // deprecated
                                        // In landscape the item width is capped by what the screen
                                        // height would give per column, so items are no larger
                                        // than in portrait. For example, width 1920, height 1080,
                                        // 3 columns and a 12 px margin give min(636, 356) = 356.
                                        int itemWidthForLandscape = (availableWidth / columnCount);
                                        int itemWidthForPortrait = ((displayHeight - margin) / columnCount);
                                        itemWidth = Math.min(itemWidthForLandscape, itemWidthForPortrait);
                                    } else {
                                        // This layout is being shown in portrait
                                        int itemWidthForLandscape = (availableWidth / columnCount);
                                        int itemWidthForPortrait = (availableWidth / columnCount);
                                        itemWidth = Math.min(itemWidthForLandscape, itemWidthForPortrait);
                                    }
                                    // Takes the floor of the width divided by the item width, and
                                    // rounds up only when the remainder exceeds half an item.
                                    // Continuing the example, 1908 / 356 = 5.36, so there are 5
                                    // spans.
                                    spanCount = (availableWidth / itemWidth);
                                    if ((spanCount + 0.5) < ((double) availableWidth / itemWidth)) {
                                        spanCount++;
                                    }
                                    // Divides the full width, not availableWidth, so the square
                                    // items fill the row. In the example, 1920 / 5 = 384 px.
                                    itemWidth = recyclerView.getWidth() / spanCount;
                                    if (adapter != null) {
                                        adapter.setItemSize(itemWidth, itemWidth);
                                    }
                                } else {
                                    // A single column uses the full available width with a 120 dp
                                    // thumbnail, which is 240 px at density 2.0.
                                    columnWidth = availableWidth;
                                    thumbHeight = (int) ((120 * density) + 0.5f);
                                    if (adapter != null) {
                                        adapter.clearItemSize();
                                        adapter.setItemSize(columnWidth, thumbHeight);
                                    }
                                    spanCount = getColumnCount();
                                }

                                // The item sizes only need to be computed once, after the first layout pass
                                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                ((GridLayoutManager) layoutManager).setSpanCount(spanCount);

                                // The adapter is attached only after the item sizes are set, so
                                // the first binding already uses them.
                                if (adapter != null) {
                                    recyclerView.setAdapter(adapter);
                                }
                            }
                        }
                    }
            );
        }
        recyclerView.addItemDecoration(new ItemSpacingDecoration(this, 4f));

        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        feedUrl = getFeedUrl();

        // Compares the runtime class name with the package name plus each array entry, and keeps
        // the first match.
        if (sourceIndex == -1) {
            final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            final String prefix = getPackageName() + ".";
            for (int k = 0, len = classes.length; k < len; k++) {
                if (className.equals(prefix + classes[k])) {
                    sourceIndex = k;
                    break;
                }
            }
        }

        // The start receiver is registered before refreshFeed so that a start broadcast from the
        // service is caught. The onResume that follows repeats both calls, but the guards make
        // them do nothing while this refresh is in flight.
        registerStartReceiver();
        refreshFeed(false);

        // The loader must start after refreshFeed because its selection reads channelId. Id 1 is
        // the only id that onLoadFinished handles.
        if ((feedUrl != null) && (!feedUrl.equals(""))) {
            final int LOADER_ID = 1;
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLayoutHelper.loadInto(this, contentAdLayout);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every item of the current channel in provider order, with the columns the adapter
        // and detail pages read.
        final String[] projection = new String[]{"_id",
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
        final String SELECTION = "channel_id = ?";
        final String[] selectionArgs = new String[]{Long.toString(channelId)};
        return new CursorLoader(this,
                FeedContract.Items.CONTENT_URI,
                projection,
                SELECTION,
                selectionArgs,
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Usually runs after onCreate has already asked to show refreshing, so a pending request
        // is applied here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // Hands the adapter the new cursor. onLoaderReset swaps in null so the adapter
                // drops its reference.
                adapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced refresh still does nothing while an earlier refresh is in flight.
                refreshFeed(true);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers and stops the service, so no broadcast is handled while
        // paused. last_update stays blank, so onResume fetches again.
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();
        Intent serviceIntent = new Intent(this, RssService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onToolbarColorsReady(int colorPrimary, int colorAccent) {
        if (adapter != null) {
            adapter.setToolbarColor(colorPrimary);
        }
    }

    /**
     * Values returned by getDisplayMode and switched on in onItemClick.
     */
    public final static class DisplayMode {
        public static final int INTERNAL = 1;
        public static final int IN_APP = 2;
        public static final int EXTERNAL = 3;

        protected DisplayMode() {
        }
    }

    /**
     * Shows the refresh indicator only for broadcasts about this activity's own feed URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String feedUrlReceived = intent.getStringExtra("URL");
            if ((feedUrlReceived != null) && (feedUrlReceived.equals(feedUrl))) {
                showRefreshing();
            }
        }
    }

    /**
     * For this feed's URL, a STARTING extra shows the indicator. Any other broadcast for the URL
     * counts as completion: it hides the indicator, frees refreshFeed by unregistering, and stamps
     * last_update with the current time for the five-minute check.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String feedUrlReceived = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.raldanix.tweety.wallpaper.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if ((feedUrlReceived != null) && (feedUrlReceived.equals(feedUrl))) {
                if (starting) {
                    showRefreshing();
                } else {
                    hideRefreshing();
                    unregisterResponseReceiver();
                    String syncDate = DateUtils.now();
                    ContentResolver cr = getContentResolver();
                    ContentValues values2 = new ContentValues();
                    values2.put("last_update", syncDate);
                    cr.update(FeedContract.Channels.CONTENT_URI, values2, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }
}
