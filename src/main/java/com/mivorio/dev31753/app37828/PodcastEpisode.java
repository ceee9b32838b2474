package com.mivorio.dev31753.app37828;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * An episode's page: the item at the intent's TRACK_INDEX of the playlist that its podcast screen
 * published through the manager's static slot. When the slot is empty, as after the process was
 * restarted, the manager reloads the saved playlist first. Up returns to the podcast screen.
 */
public abstract class PodcastEpisode extends MivorioActivity {

	private final BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showEpisode();
		}
	};

	/** The podcast this page belongs to, e.g. "Podcast2962". */
	private String podcast() {
		// The class name without "_Episode", e.g. Podcast6754_Episode gives "Podcast6754". The
		// parent screen, the broadcast action and the playlist file name all derive from it, so a
		// subclass must keep this naming.
		return getClass().getSimpleName().replace("_Episode", "");
	}

	/** The playlist in the manager's static slot, or null. */
	protected abstract Playlist getPlaylist();

	/** The manager's LOAD intent for the podcast's saved playlist. */
	protected abstract Intent createLoadIntent(String filename);

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_episode);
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
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return podcast();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[] { "com.mivorio.dev31753.app37828." + podcast() };
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the load starts, so a PLAYLIST_LOADED sent for that
		// load finds it in place.
		IntentFilter filter = new IntentFilter(
				"com.mivorio.dev31753.app37828." + podcast() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
		// A broadcast that carries the DEFAULT category matches only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(loadedReceiver, filter);
		// With a playlist already in the slot the page shows at once; otherwise it shows when the
		// loaded broadcast arrives, and again on any later one.
		if (getPlaylist() == null)
			startService(createLoadIntent(podcast() + "_playlist.json"));
		else
			showEpisode();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops later broadcasts from reaching a destroyed page.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadedReceiver);
		super.onDestroy();
	}

	private void showEpisode() {
		Playlist playlist = getPlaylist();
		// Without TRACK_INDEX the index is -1. A null item or playlist leaves the page as laid
		// out.
		AudioItem item = (playlist != null) ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
		if (item == null)
			return;
		setToolbarTitle(item.title);
		((TextView) findViewById(R.id.episode_title)).setText(item.title);
		// The full date wins; the year is the fallback. An unparsed date leaves the date view as
		// laid out.
		Date date = DateParser.parse(item.date != null ? item.date : item.year);
		if (date != null)
			((TextView) findViewById(R.id.episode_date)).setText(DateUtils.formatDateTime(this, date.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
		StringBuilder credits = new StringBuilder();
		// Non-empty artist and album are joined by " - ", e.g. "Artist - Album", or "Album" alone
		// when the artist is empty.
		for (String s : new String[] { item.artist, item.album })
			if (s != null && !s.isEmpty())
				credits.append(credits.length() > 0 ? " - " : "").append(s);
		((TextView) findViewById(R.id.episode_credits)).setText(credits);
		if (item.description != null)
			((TextView) findViewById(R.id.episode_description)).setText(Html.fromHtml(item.description));
	}
}
