/*
 * Shows the channel's items as swipeable pages in the rss_details_main layout, one
 * RSSContentFragment per cursor row. It fills the pager and adapter hooks of RSSContentActivity
 * and picks the options menu from the current page's link.
 */
package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    /**
     * Called from RSSContentActivity.onCreateOptionsMenu; before the loader delivers a cursor,
     * webUrl stays empty and the menu without refresh is chosen.
     */
    @Override
    protected final int getOptionsMenuResId() {
        String webUrl = "";

        Cursor c = pagerAdapter.getCursor();
        if(c != null && viewPager != null) {
            int position = viewPager.getCurrentItem();
            // Moves the shared adapter cursor to the current page; a cursor without items has none.
            if(c.moveToPosition(position)) {
                webUrl = c.getString(c.getColumnIndexOrThrow("link"));
            }
        }
        // A null link from the cursor counts as no link.
        if(openLinkInApp && webUrl != null && !webUrl.equals("")) {
            // allow refresh if the link opens in the app
            return R.menu.rss_content_options_menu;
        } else {
            // otherwise no refresh
            return R.menu.rss_content_options_menu_no_refresh;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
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

    public final class ContentPagerAdapter extends CursorFragmentAdapter {
        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment getFragment(Cursor c) {
            // Builds one page from the current row; content falls back through getContentText, and
            // the date is shown relative to now only when pubdate parses, otherwise it stays
            // empty.
            String title = c.getString(c.getColumnIndexOrThrow("title"));
            String link = c.getString(c.getColumnIndexOrThrow("link"));
            String content = getContentText(c);
            String date = "";
            String pubDate = c.getString(c.getColumnIndexOrThrow("pubdate"));
            if(pubDate != null && !pubDate.equals("")) {
                Date itemDate = DateParser.parse(pubDate);
                if(itemDate != null) {
                    date = DateParser.formatRelative(itemDate, new Date());
                }
            }
            return RSSContentFragment.newInstance(title, link, content, date, openLinkInApp);
        }
    }

    @Override
    protected final ViewPager createPager() {
        // The pager in rss_details_main is cast to WebViewPager; the base class then sets its
        // adapter and listener.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final CursorFragmentAdapter createPagerAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
