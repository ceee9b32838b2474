/*
 * Configures RSSActivityBase for one feed screen: it supplies the feed URL, title and theme from
 * resources, an ItemAdapter, a grid layout with its column settings and the detail activity to
 * open. The prepareRefresh and onFeedStopped hooks turn the swipe-to-refresh spinner on and off,
 * and a swipe calls refreshFeed(true).
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss39295 extends RSSActivityBase {
  /**
   * Static, so the one DefaultBindingViewFinder made lazily by getItemBindingUtils serves every
   * instance of this activity.
   */
  private static BindingViewFinder itemBindingUtils;
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
  private SwipeRefreshLayout swipeRefresh;
  private boolean mediaSupported = true;
  /**
   * Returned by getItemAction; starts as the option to open the detail screen.
   */
  int itemAction = RSSActivityBase.ItemAction.OPEN_DETAIL;

  @Override
  protected final int getItemAction() {
    return itemAction;
  }

  @Override
  protected final String getFeedUrl() {
    return getString(R.string.Rss39295_rss_feed_url);
  }

  @Override
  protected final boolean isMediaSupported() {
    return mediaSupported;
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
      // The activity itself is passed for all three leading arguments, with mediaSupported and the
      // "16:9" string handed over as given.
      return new ItemAdapter(this, this, this,
              mediaSupported,
              "16:9");
  }

  @Override
  protected final String getAnalyticsType() {
    return "RSS";
  }

  @Override
  protected final String getAnalyticsTitle() {
    return getString(R.string.Rss39295_activity_title);
  }

  @Override
  protected final void onFeedStopped() {
    // swipeRefresh stays null when the layout has no swipe_container, so both spinner hooks check
    // it first.
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  protected final void prepareRefresh() {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(true);
    }
  }

  @Override
  protected float getDecorationSize() {
    return 4.0f;
  }

  @Override
  protected int getDecorationType() {
    return DECORATION_DIVIDER;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public BindingViewFinder getItemBindingUtils() {
    if (itemBindingUtils == null) {
      itemBindingUtils = new DefaultBindingViewFinder();
    }
      return itemBindingUtils;
  }

  @Override
  protected int getLayoutColumns() {
    return 4;
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected float getLayoutMaxSpanSize() {
    return 0.0f;
  }

  @Override
  protected int getLayoutMaxSpansLandscape() {
    return 5;
  }

  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 4;
  }

  @Override
  protected float getLayoutMinSpanSize() {
    return 180.0f;
  }

  @Override
  protected int getLayoutMinSpans() {
    return 4;
  }

  @Override
  protected int getLayoutStyle() {
    return LAYOUT_GRID;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final Class<?> getDetailActivityClass() {
    return RSSClassicContentActivity.class;
  }

  @Override
  protected final Intent getUpIntent() {
    return DefaultTitles.createIntent(this, Rss39295.class);
  }

  @Override
  protected boolean isParentReachable() {
    // The check is delegated to the shared static ParentChecker with the "material" key.
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected final int getThemeResourceId() {
    return R.style.ActivityTheme_Rss39295;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Rss39295_activity_title);

    // Looked up after super.onCreate; the refresh listener is attached only when the view exists.
    this.swipeRefresh = findViewById(R.id.swipe_container);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public final void onRefresh() {
          Rss39295.this.refreshFeed(true);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * These three overrides only call super and add no behavior.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void setContentView() {
      setContentView(R.layout.rss_main);
  }
}
