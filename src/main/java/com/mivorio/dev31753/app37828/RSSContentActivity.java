/*
 * Base screen for paging through one channel's items, opened with the extras
 * RSSActivityBase.openItem sets. onCreate reads those extras and builds the pager and adapter from
 * subclass hooks. It then starts loader 1, whose cursor goes to the adapter and moves the pager to
 * the starting position. The options menu combines the subclass's menu with a share item that
 * sends the current page's title and link, and ads load unless SUPPRESS_ADS was passed.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev31753.app37828.FeedContract.ItemsTable;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    /**
     * Set in onCreate from createPager; the loader callbacks and the share action read it along
     * with pagerAdapter.
     */
    protected ViewPager viewPager;
    protected CursorFragmentAdapter pagerAdapter;
    /**
     * Shown in the toolbar and reported as the analytics title; onCreate turns a null extra into
     * "".
     */
    String feedTitle = "";
    boolean openLinkInApp = false;
    int selectedPosition = -1;
    /**
     * Stays 0 only when the intent has no extras; with extras present but no CHANNELID, it becomes
     * -1.
     */
    private long channelId = 0;
    /**
     * Stays -1 when the intent has no extras; otherwise it is POSITION, or 0 if that key is
     * missing.
     */
    private int startPosition = -1;
    /**
     * When true, onCreateLoader limits items to those whose last_update is at or after the date
     * stored for this channel.
     */
    private boolean onlyFeedItems = false;
    private boolean suppressAdmob;
    private boolean suppressAds;
    private Intent upIntent;

    /**
     * Returns the first non-empty of content and description, else summary, else "". Example:
     * empty content and null description with summary "abc" gives "abc".
     */
    protected static String getContentText(Cursor c) {
        String content = c.getString(c.getColumnIndexOrThrow("content"));
        if(content == null || content.equals("")) {
            // Fall back to the description
            content = c.getString(c.getColumnIndexOrThrow("description"));
        }
        if(content == null || content.equals("")) {
            // Fall back to the summary
            content = c.getString(c.getColumnIndexOrThrow("summary"));
            if(content == null) {
                return "";
            }
        }
        return content;
    }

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

        // Get values passed in from activities
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the fields keep their declared defaults; the getX defaults apply only to
        // keys missing from a present bundle.
        if(extras != null) {
            startPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        if(feedTitle == null) {
            feedTitle = "";
        }
        setToolbarTitle(feedTitle);

        viewPager = createPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        // Adapter and listener are in place before initLoader, since onLoadFinished swaps the
        // cursor into pagerAdapter and moves viewPager.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Initialize the loader (setup the cursor adapter)
        getSupportLoaderManager().initLoader(1, null, this);

        if(!suppressAds) {
            AdHelper.loadPlacementBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT, suppressAdmob);
        }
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
        String where = "channel_id = ?";
        String[] selectionArgs = { channelIdStr };
        if(onlyFeedItems) {
            // Restrict to items updated since the refresh date stored for this feed
            String lastUpdate = null;
            // Stored refresh dates live in a private preferences file keyed by the channel id as a
            // string; for example, channel 7 reads key "7".
            SharedPreferences prefStorage = getSharedPreferences("com.mivorio.dev31753.app37828.RssRefreshDates", MODE_PRIVATE);
            if(prefStorage != null) {
                lastUpdate = prefStorage.getString(channelIdStr, null);
            }

            // With no stored date the filter is left off and all of the channel's items are
            // returned.
            if(lastUpdate != null) {
                where += " AND last_update >= ?";
                selectionArgs = new String[] { channelIdStr , lastUpdate };
            }
        }

        return new android.support.v4.content.CursorLoader(this, ItemsTable.CONTENT_URI, projection, where,
                selectionArgs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass chooses the menu resource before the share item is added to it.
        getMenuInflater().inflate(getOptionsMenuResId(), menu);

        // Add the share menu item
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if(!suppressAds) {
            AdHelper.loadPlacementBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT, suppressAdmob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor newData = (Cursor)data;
        switch(loader.getId()) {
            case 1:
                if(pagerAdapter != null) {
                    pagerAdapter.swapCursor(newData);
                }
                if(viewPager != null) {
                    // Runs each time the loader delivers, so a reload of the items also returns
                    // the pager to startPosition, without animation.
                    viewPager.setCurrentItem(startPosition, false);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // An explicit up intent replaces the default up behavior; without one, the case
                // breaks to super.onOptionsItemSelected.
                if(upIntent != null) {
                    IntentUtils.startSafely(this, upIntent);
                    return true;
                }
                // else up is handled as on every screen
                break;
            case R.id.share:
                String title = "";
                String link = "";
                Intent i = null;
                int position = viewPager.getCurrentItem();
                Cursor c = pagerAdapter.getCursor();
                // With no cursor or an empty one, i stays null and nothing is sent, but the item
                // still counts as handled.
                if(position >= 0 && c != null && c.getCount() > 0) {
                    c.moveToPosition(position);
                    title = c.getString(c.getColumnIndexOrThrow("title"));
                    link = c.getString(c.getColumnIndexOrThrow("link"));

                    i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    String shareText = "";
                    // A null title from the cursor counts as no title.
                    if(title != null && !title.equals("")) {
                        shareText = title + ": ";
                    }
                    // Example: title "A" and link "b" give "A: b"; an empty title gives just "b".
                    shareText += link;
                    i.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                if(i != null) {
                    // Unlike RSSActivityBase.shareItem, the send intent is started without a
                    // chooser.
                    startActivity(i);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public final void onPageSelected(int position) {
    }


    @Override
    public final void onPageScrolled(int position, float positionOffset) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    protected abstract CursorFragmentAdapter createPagerAdapter();

    protected abstract ViewPager createPager();

    protected abstract int getOptionsMenuResId();
}
