package com.mivorio.dev31753.app37828;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * The timeline of the account that R.string.twitter_screen_name names: its newest tweets, newer
 * ones on a pull from the top, older ones when the list is scrolled to its end.
 */
public class TwitterTimeline extends MivorioActivity implements TimelineTask.TimelineListener {

	/** Tweets a request asks for when it loads the newest or older ones. */
	private static final int PAGE_SIZE = 10;
	/** The preference that keeps the time until which Twitter refuses requests ("" for none). */
	private static final String WAIT_UNTIL = "wait_until";

	/**
	 * Shared by all instances; only used to check whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	private final ArrayList<TweetItem> tweets = new ArrayList<>();
	private TweetAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	private UserTimelineTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.TwitterTimeline_activity_title);
		// The adapter works on this same list, so the list's last item is always the oldest tweet
		// shown and its first the newest.
		adapter = new TweetAdapter(this, tweets);
		RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		// A scroll that reaches the end of the list loads the tweets before the oldest shown.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only a downward scroll that can go no further loads.
				if (dy > 0 && !recyclerView.canScrollVertically(1))
					load(new Paging(1, PAGE_SIZE).maxId(tweets.get(tweets.size() - 1).getId() - 1));
			}
		});
		swipeLayout = findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// With tweets shown, asks only for those newer than the newest; with none, asks
				// for the first page.
				load(tweets.isEmpty() ? new Paging(1, PAGE_SIZE) : new Paging(tweets.get(0).getId()));
			}
		});
		// The first page, which onResults appends.
		load(new Paging(1, PAGE_SIZE));
	}

	/** Starts a request for the page unless one is running. */
	private void load(Paging paging) {
		// One request at a time: a scroll or pull while one runs is dropped, not queued.
		if (task != null)
			return;
		swipeLayout.setRefreshing(true);
		// no tweet cache: the task gets an empty map and caching off
		task = new UserTimelineTask(new ConcurrentHashMap<String, String>(), this, getString(R.string.twitter_consumer_key),
				getString(R.string.twitter_consumer_secret), "", "", paging, false);
		task.execute(new String[]{getString(R.string.twitter_screen_name)});
	}

	/** Newer tweets (a since id) go on top, newest first; the first and older pages go below. */
	@Override
	public void onResults(List<TweetItem> results, HashMap<String, String> cache, boolean cacheEnabled, Paging paging) {
		// Cleared before the null check, so a failed request does not block the next load.
		task = null;
		swipeLayout.setRefreshing(false);
		if (results == null)
			return;
		if (paging.getSinceId() > 0) {
			// Each result goes on top, so it is added oldest first and the newest ends up first:
			// results 30, 29, 28 are prepended as 28, 29, 30.
			for (int i = results.size() - 1; i >= 0; i--)
				adapter.prependItem(results.get(i));
		} else {
			for (TweetItem item : results)
				adapter.appendItem(item);
		}
	}

	@Override
	public void setWaitUntil(String waitUntil) {
		// Stored even when empty, which clears an earlier wait.
		getPreferences(MODE_PRIVATE).edit().putString(WAIT_UNTIL, waitUntil).apply();
		// An empty time means no wait and shows nothing.
		if (waitUntil.equals(""))
			return;
		try {
			showWait(TimelineTask.createDateFormat().parse(waitUntil));
		} catch (ParseException e) {
			// the time is the task's own format
		}
	}

	/** The task cancels itself before it asks; the user is told when to try again. */
	@Override
	public void onTooEarly(Date targetTime) {
		task = null;
		swipeLayout.setRefreshing(false);
		showWait(targetTime);
	}

	/** Tells the user until when Twitter refuses requests. */
	private void showWait(Date until) {
		String time = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(until);
		Toast.makeText(this, getString(R.string.twitter_rate_limited, time), Toast.LENGTH_LONG).show();
	}

	@Override
	public void showError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	@Override
	public String getWaitUntil() {
		return getPreferences(MODE_PRIVATE).getString(WAIT_UNTIL, "");
	}

	/** The row menu of TweetAdapter, whose group is the row's position. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row's position, which the adapter put in the group id.
		int position = item.getGroupId();
		switch (item.getItemId()) {
			case R.id.share:
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, adapter.getItem(position).getDisplayText());
				startActivity(Intent.createChooser(send, getString(R.string.share_using)));
				return true;
			case R.id.follow_user:
				adapter.openItem(this, position, 1);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running request so it is not left to report to a destroyed screen.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Twitter";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.TwitterTimeline_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
}
