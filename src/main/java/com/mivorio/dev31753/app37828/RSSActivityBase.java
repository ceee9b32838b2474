/*
 * Shows one feed's items in a list and keeps that feed fresh through a background service.
 * onCreate and onResume call refreshFeed, which inserts the feed's channel row and reads its
 * last_update. It starts RssService when the refresh is forced, or when last_update is blank,
 * unparseable or more than five minutes old. Two receivers track the run: one for FEED_STARTING
 * while the screen is resumed, and one for FEED_PROCESSED, registered only while a refresh is in
 * flight; its non-null field blocks a second refresh. Tapping or sharing an item reads the row
 * under the cursor and launches a detail screen, a browser or a share chooser.
 */
package com.mivorio.dev31753.app37828;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev31753.app37828.FeedContract.ChannelsTable;
import com.mivorio.dev31753.app37828.FeedContract.ItemsTable;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, ItemOpenListener, ItemShareListener {
    /**
     * Index passed to DefaultTitles.getTitle for the title sent to the detail screen; -1 means
     * unset, and onCreate replaces it with DefaultTitles.getDefaultIndex unless it was already
     * set.
     */
    int listId = -1;
    /**
     * This screen's feed, set in onCreate; both inner receivers compare against it.
     */
    private String feedUrl;
    /**
     * Row id of this feed in the channels table, parsed from the insert URI in refreshFeed; it
     * stays -1 if the channel query returns no row, and the item loader then selects channel_id =
     * "-1".
     */
    private long channelId = -1;
    private MenuItem refreshItem;
    /**
     * Set when beginRefreshing runs before the menu exists, so onCreateOptionsMenu can replay it
     * once refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Non-null exactly while registered; refreshFeed treats that as a refresh in progress and
     * returns early.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;

    private void registerStartReceiver() {
        // The null check makes the onCreate and onResume calls register at most one receiver;
        // onPause unregisters it and clears the field.
        if(startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Values returned by getItemAction to choose how openItem opens a tapped item.
     */
    public static final class ItemAction {
        protected ItemAction() {}
        public static final int OPEN_DETAIL = 1;
        public static final int OPEN_IN_APP = 2;
        public static final int OPEN_EXTERNAL = 3;
        private static final int[] VALUES = { OPEN_DETAIL, OPEN_IN_APP, OPEN_EXTERNAL };

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    abstract protected int getItemAction();

    @Override
    public final void openItem(Cursor cursor, int position) {
        // A negative position means no row was tapped, so the cursor is not read.
        if(position < 0) return;

        String itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));

        Intent intent = null;
        // OPEN_DETAIL and OPEN_IN_APP both open the detail screen and differ only in
        // OPEN_LINK_IN_APP. OPEN_EXTERNAL opens the link directly and leaves intent null, so the
        // extras below are skipped. Any other value does nothing.
        switch(getItemAction()) {
            case ItemAction.OPEN_DETAIL:
                intent = new Intent(this, getDetailActivityClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("OPEN_LINK_IN_APP", false);
                break;
            case ItemAction.OPEN_IN_APP:
                intent = new Intent(this, getDetailActivityClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("OPEN_LINK_IN_APP", true);
                break;
            case ItemAction.OPEN_EXTERNAL:
                try {
                    UrlUtils.openUrl(this, itemLink);
                } catch(ActivityNotFoundException e) {
                    // Shows a short toast when no activity can handle the link.
                    Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // These keys match those RSSContentActivity.onCreate reads, so POSITION and CHANNELID let
        // the pager open the same channel's items at the tapped row.
        if(intent != null) {
            intent.putExtra("POSITION", position);
            intent.putExtra("CHANNELID", channelId);
            intent.putExtra("FEED_LIST_ACTIVITY_TITLE", DefaultTitles.getTitle(this, listId));
            intent.putExtra("SUPPRESS_ADMOB", false);
            intent.putExtra("SUPPRESS_ADS", false);
            intent.putExtra("UP_INTENT", getUpIntent());
            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            intent.putExtra("ThemeResourceId", getThemeResourceId());
            try {
                IntentUtils.startSafely(this, intent);
            } catch(ActivityNotFoundException e) {}
        }
    }

    abstract protected Class<?> getDetailActivityClass();

    public final void refreshFeed(boolean forceUpdate) {
        // A registered response receiver means a refresh is already running, so no second service
        // start is made.
        if(responseReceiver != null) return;
        if(feedUrl == null || feedUrl.equals("")) return;

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The URI returned by the insert is queried for the row and its last_update, and its id
        // becomes channelId, which onCreateLoader needs for its selection.
        Uri result = resolver.insert(ChannelsTable.CONTENT_URI, values);
        String now = DateParser.now();
        boolean refresh = false;
        Cursor c = resolver.query(result, null, null, null, null);
        // A null or empty cursor leaves refresh false, so no update starts and channelId keeps its
        // previous value.
        if(c != null && c.moveToFirst()) {
            channelId = ContentUris.parseId(result);
            // If last modified date is 5 min old, get an update
            if(forceUpdate) {
                refresh = true;
            } else {
                String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                if(lastUpdate == null || lastUpdate.equals("")) {
                    refresh = true;
                } else {
                    // create a date 5 minutes after last update
                    Date update = DateParser.parse(lastUpdate);
                    // An unparseable last_update counts as stale.
                    if(update == null) {
                        refresh = true;
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(update);
                        cal.add(Calendar.MINUTE, 5);
                        update = cal.getTime();
                        Date dateNow = DateParser.parse(now);
                        // Starting at -1 makes a failed parse of the current time count as stale
                        // too.
                        int compare = -1;
                        if(update != null && dateNow != null) {
                            compare = update.compareTo(dateNow);
                        }
                        // Worked example: last_update 12:00 gives a cutoff of 12:05; at 12:03
                        // compareTo is positive and nothing happens, at 12:06 it is negative and a
                        // refresh starts.
                        refresh = (compare < 0);
                    }
                }
            }
            c.close();
        }

        if(refresh) {
            // prepareRefresh runs only for automatic refreshes, not forced ones such as the menu's
            // refresh item.
            if(!forceUpdate) {
                prepareRefresh();
            }

            IntentFilter filter = new IntentFilter("com.mivorio.dev31753.app37828.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new RSSResponseReceiver();
            // Registered before the service starts, so a FEED_PROCESSED broadcast from this run
            // finds the receiver in place.
            registerReceiver(responseReceiver, filter);

            // reset the channel's last_update date
            ContentValues channelValues = new ContentValues();
            // Blanking last_update means that if the run never finishes, the next automatic check
            // sees a blank date and refreshes again; the response receiver writes the real time
            // when processing ends.
            channelValues.put("last_update", "");
            resolver.update(ChannelsTable.CONTENT_URI, channelValues, "_id=?",
                    new String[] { "" + channelId });

            Intent intent = new Intent(this, RssService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    abstract protected String getFeedUrl();

    abstract protected boolean isMediaSupported();

    @Override
    public final void shareItem(Cursor cursor, int position) {
        if(position < 0) return;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String itemLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        String shareText = "";
        // An item without a link shares nothing but its text.
        if(itemLink != null && !itemLink.equals("")) {
            shareText = itemLink + ": ";
        }
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(i, getString(R.string.share_using)));
    }

    abstract protected String getAnalyticsType();

    abstract protected String getAnalyticsTitle();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract Intent getUpIntent();

    protected abstract int getThemeResourceId();

    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void beginRefreshing() {
        // Expanding the refresh item's action view shows the refresh, so the pending flag is
        // cleared.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // menu not created yet, start once it is
            refreshPending = true;
        }
    }

    protected final void endRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // onFeedStopped runs even when the menu does not exist yet, and clearing the flag keeps a
        // later onCreateOptionsMenu from starting the animation again.
        onFeedStopped();
        refreshPending = false;
    }

    protected abstract void onFeedStopped();

    protected abstract void prepareRefresh();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before refreshFeed and the loader, which both read it.
        feedUrl = getFeedUrl();
        if(listId == -1) {
            listId = DefaultTitles.getDefaultIndex(this);
        }
        // Order matters: refreshFeed sets channelId from the channel row before initLoader, whose
        // onCreateLoader selects items by that id.
        registerStartReceiver();
        refreshFeed(false);

        // With no feed URL there is no channel, so no loader is started.
        if(feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id",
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
        String channelIdStr = Long.toString(channelId);
        String select = "channel_id = ?";
        String[] selectArgs = new String[] { channelIdStr };

        // The selection args are fixed here, so a later change to channelId does not alter this
        // loader's query.
        return new android.support.v4.content.CursorLoader(this, ItemsTable.CONTENT_URI, projection, select,
                selectArgs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the item that beginRefreshing and endRefreshing animate, then starts a refresh
        // requested before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if(refreshPending) {
            beginRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        // Only loader 1 is started here; its cursor replaces the list's data through swapCursor.
        Cursor newData = (Cursor)data;
        switch(loader.getId()) {
            case 1:
                swapCursor(newData);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the list's cursor when the loader resets so the old cursor is no longer used.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                // Forces a refresh regardless of last_update; it still does nothing while a
                // previous refresh holds the response receiver.
                refreshFeed(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering both receivers, ending the animation and stopping the service leaves no
        // refresh running while paused. onResume registers the start receiver again and re-runs
        // the staleness check; if a stopped run left last_update blank, that check starts a new
        // one.
        if(startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        endRefreshing();
        stopService(new Intent(this, RssService.class));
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

    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored.
            if(url == null || !url.equals(feedUrl)) return;
            beginRefreshing();
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean isStarting = intent.getBooleanExtra("STARTING", false);
            // This receiver is registered only for FEED_PROCESSED, so a matching broadcast with
            // STARTING true shows the refresh state and one with STARTING false finishes the run.
            if(!intent.getAction().equals("com.mivorio.dev31753.app37828.intent.action.FEED_STARTING")) {
                if(url == null || !url.equals(feedUrl)) return;
                if(!isStarting) {
                    // Ends the animation and unregisters itself so refreshFeed may run again. It
                    // then stamps last_update with the current time, which starts the next
                    // five-minute window.
                    endRefreshing();
                    unregisterResponseReceiver();

                    // Update last updated date of this channel
                    String now = DateParser.now();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    resolver.update(ChannelsTable.CONTENT_URI, values, "_id=?",
                            new String[]{"" + channelId});
                    return;
                }
            }
            beginRefreshing();
        }
    }
}
