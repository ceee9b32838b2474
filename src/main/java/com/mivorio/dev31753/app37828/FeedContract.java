package com.mivorio.dev31753.app37828;

import android.net.Uri;

/**
 * The uris of RSSFeedProvider's tables: the feeds (channels) and their items (entries).
 */
public final class FeedContract {

	/**
	 * Content uris resolve only while this matches the authority the provider is declared under.
	 */
	public static final String AUTHORITY = "com.mivorio.dev31753.app37828.provider.RSSFeed";

	private FeedContract() {
	}

	public static final class ChannelsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
	}

	public static final class ItemsTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
	}
}
