/*
 * Binds TweetItem rows into a RecyclerView. Each row shows the display name, the @handle, the
 * tweet text with mentions, hashtags and links in the accent color, a relative date and an avatar.
 * Avatars come from ImageLoader's cache when present; otherwise a request with an ImageTarget
 * callback is queued and the loader's worker thread is started or replaced. Tapping a row opens
 * the tweet in the Twitter app, falling back to the web page and then a browser; a long press
 * builds a context menu. The adapter keeps the caller's items list and changes it in place on
 * prepend and append.
 */
package com.mivorio.dev31753.app37828;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public final class TweetAdapter extends RecyclerView.Adapter {
	private final LayoutInflater inflater;
	private int layoutResId;
	private int descriptionViewId;
	private int dateViewId;
	private int thumbnailViewId;
	private int nameViewId;
	private int screenNameViewId;
	private ArrayList<TweetItem> items;
	private int accentColor;
	private Context context;

	private Bitmap placeholderBitmap = null;
	private boolean hasPlaceholder = false;
	private ImageLoader imageLoader = ImageLoader.create();

	public TweetAdapter(Context context, ArrayList<TweetItem> items) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		layoutResId = R.layout.twitter_list_row;
		descriptionViewId = R.id.twitter_description;
		dateViewId = R.id.twitter_date;
		thumbnailViewId = R.id.thumbnail;
		nameViewId = R.id.twitter_name;
		screenNameViewId = R.id.twitter_screenname;
		this.items = items;
		accentColor = ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * itemType 1 builds a profile link from the screen name, and any other value builds a tweet
	 * link from the id; appLink chooses the app URI scheme over the mobile web page. Returns null
	 * for a null item and an empty string for an item without a status, and openItem treats both
	 * as nothing to open.
	 */
	private static String buildUrl(TweetItem item, int itemType, boolean appLink) {
		String result = null;
		if (item != null) {
			result = "";
			switch (itemType) {
				default:
					if (item.hasStatus()) {
						String name = item.getScreenName();
						long id = item.getId();
						if (appLink) {
							result = "twitter://tweet?status_id=";
						} else {
							result = "https://mobile.twitter.com/" + name + "/status/";
						}
						result += id;
					}
					break;
				case 1:
					if (item.hasStatus()) {
						if (appLink) {
							result = "twitter://user?screen_name=";
						} else {
							result = "https://mobile.twitter.com/";
						}
						result += item.getScreenName();
					}
					break;
			}
		}

		return result;
	}

	/**
	 * Colors the range with accentColor. When the entity end runs past the text length, both ends
	 * shift left by the overflow: text length 50 and entity 45 to 53 give offset 3 and a span of
	 * 42 to 50. Negative indices are skipped, and ranges still out of bounds are ignored.
	 */
	private void applyHighlight(Spannable sp, int spStart, int spEnd,
								int textLen) {
		if (sp != null && spStart >= 0 && spEnd >= 0) {
			// Shift the span back when the entity ends past the text length.
			int offset = 0;
			if (spEnd > textLen)
				offset = spEnd - textLen;
			try {
				sp.setSpan(new ForegroundColorSpan(accentColor), spStart
								- offset,
						spEnd - offset,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IndexOutOfBoundsException e) {
			}

		}

	}

	/**
	 * Finds the row's child views once, then handles taps and long presses for the row.
	 */
	public final class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		TextView nameView = null;
		TextView screenNameView = null;
		TextView textView = null;
		TextView dateView = null;
		ImageView thumbnailView = null;
		int extraCount = 0;

		public TweetViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			nameView = itemView.findViewById(nameViewId);
			screenNameView = itemView.findViewById(screenNameViewId);
			textView = itemView.findViewById(descriptionViewId);
			dateView = itemView.findViewById(dateViewId);
			thumbnailView = itemView.findViewById(thumbnailViewId);
		}

		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			// getAdapterPosition returns -1 while the row has no position, and openItem returns
			// early for negative positions.
			int position = this.getAdapterPosition();
			openItem(context, position, 0);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (menu != null && position >= 0) {
				TweetItem item = getItem(position);
				if (item != null) {
					String name = item.getUserName();
					String screenName = item.getScreenName();

					// The header falls back from display name to screen name to a fixed label, and
					// the follow item names the handle only when one exists.
					if (name == null || name.equals("")) {
						name = screenName;
					}
					if (name == null || name.equals("")) {
						name = "Twitter";
					}
					if (screenName != null && !screenName.equals("")) {
						menu.setHeaderTitle(name);
						// The row position is the group id of both menu items.
						menu.add(position, R.id.share, 0, R.string.twitter_menu_share);
						menu.add(position, R.id.follow_user, 0, v.getContext().getString(R.string.twitter_menu_follow_username, "@" + screenName));
					} else {
						menu.setHeaderTitle(name);
						menu.add(position, R.id.share, 0, R.string.twitter_menu_share);
						menu.add(position, R.id.follow_user, 0, R.string.twitter_menu_follow_user);
					}
				}
			}
		}
	}

	public TweetItem getItem(int i) {
		return items.get(i);
	}

	/**
	 * Tries three targets in order, each only if the one before throws ActivityNotFoundException:
	 * a view intent with the app link, limited to the Twitter app package; UrlUtils.openUrl with
	 * the web link; UrlUtils.openUrlInBrowser. If all three fail, a toast is shown. An
	 * out-of-range position leaves item null, so nothing opens.
	 */
	public void openItem(Context context, int position, int type) {
		if (position <0 || getItemCount() == 0)
			return;
		TweetItem item = null;
		try {
			item = getItem(position);
		} catch (IndexOutOfBoundsException e) {

		}
		if (item != null) {
			String url = buildUrl(item, type, true);
			if (url != null && !url.equals("")) {
				try {
					Intent twitter = new Intent(
							Intent.ACTION_VIEW);
					twitter.setData(Uri.parse(url));
					twitter.addCategory(Intent.CATEGORY_BROWSABLE);
					twitter.setPackage("com.twitter.android");
					context.startActivity(twitter);
					Analytics.logEvent(
							"Twitter", "Item Clicked", "Twitter Client");
				} catch (ActivityNotFoundException e) {
					String twitterPage = buildUrl(item, type, false);
					try {
						UrlUtils.openUrl(context, twitterPage);
					} catch (ActivityNotFoundException ee) {
						try {
							UrlUtils.openUrlInBrowser(context, twitterPage);
							Analytics.logEvent(
									"Twitter", "Item Clicked", "Browser");
						} catch (ActivityNotFoundException eee) {
							Toast.makeText(context, R.string.error_loading_twitter_url, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	public void prependItem(TweetItem item) {
		items.add(0, item);
		// Index 0 is both the insert point and the notified position, so existing rows shift down
		// by one.
		notifyItemInserted(0);
	}

	public void appendItem(TweetItem item) {
		items.add(item);
		// After the add, the new item sits at size minus one, the index that is notified.
		notifyItemInserted(getItemCount() - 1);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		TweetItem tweetItem = items.get(position);
		// Items without a status report -1.
		return (tweetItem != null && tweetItem.hasStatus())
				? tweetItem.getId()
				: -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TweetViewHolder h = (TweetViewHolder) holder;
		if (h != null) {
			TweetItem item = items.get(position);
			// Items without a status return before any view in the row is touched.
			if  (h == null || item == null || !item.hasStatus())
				return;

			if (h.thumbnailView != null) {
				// A null image URL becomes the empty string, which serves both as the cache key
				// and as the view tag.
				String url = item.imageUrl != null
						? item.imageUrl : "";
				ImageTarget cb = new ImageTarget(
						h.thumbnailView, url);
				// The tag holds the URL this view is waiting for; it is cleared below once the
				// bitmap comes from the cache.
				h.thumbnailView.setTag(url);
				ImageLoader loader = this.imageLoader;
				Bitmap bitmap;
				BitmapDrawable drawable;
				if (loader.cache.contains(url) && (bitmap = loader.cache.get(url)) != null) {
					drawable = new BitmapDrawable(bitmap);
				} else {
					// Queue the download and make sure the worker thread is running.
					ImageLoader.ImageRequest request = loader.new ImageRequest();
					request.url = url;
					request.callback = cb;
					loader.pendingRequests.add(request);
					// A NEW thread is started. A TERMINATED one is replaced by a new Thread on the
					// same workerTask, because a Thread can run only once. A thread in any other
					// state is left alone.
					if (loader.worker.getState() != Thread.State.NEW) {
						if (loader.worker.getState() == Thread.State.TERMINATED) {
							loader.worker = new Thread(loader.workerTask);
							loader.worker.start();
						}
					} else {
						loader.worker.start();
					}
					drawable = null;
					// Nothing shows until the download arrives, not the avatar of the row's last tweet.
					h.thumbnailView.setImageDrawable(null);
				}
				if (drawable != null) {
					h.thumbnailView.setImageDrawable(drawable);
					h.thumbnailView.setTag(null); // no more need for callbacks
				}
			}
			String name = item.getUserName();
			String screenName = item.getScreenName();
			// Example: an empty name with screen name abc puts @abc in the name view and leaves
			// the handle view empty.
			if (!screenName.equals("")) {
				screenName = "@" + screenName;
			}
			if (name.equals("")) {
				name = screenName;
				screenName = "";
			}
			if (h.nameView != null) {
				h.nameView.setText(name);
			}
			if (h.screenNameView != null) {
				h.screenNameView.setText(screenName);
			}
			if (h.textView != null) {
				// Setting the text as SPANNABLE lets getText be cast to Spannable and colored in
				// place; textLen bounds each highlight.
				int textLen = item.getText().length();
				h.textView.setText(item.getText(),
						TextView.BufferType.SPANNABLE);

				Spannable sp;

				UserMentionEntity[] mentions =
						item.status != null
								? item.status.getUserMentionEntities()
								: null;
				if (mentions != null) {
					sp = ( Spannable) h.textView.getText();
					for (UserMentionEntity entity : mentions) {
						applyHighlight(sp, entity.getStart(), entity.getEnd(), textLen);
					}
				}

				HashtagEntity[] hashtags =
						item.status != null
								? item.status.getHashtagEntities()
								: null;
				if (hashtags != null) {
					sp = ( Spannable) h.textView.getText();
					for (HashtagEntity entity : hashtags) {
						applyHighlight(sp, entity.getStart(), entity.getEnd(),
								textLen);
					}
				}
				URLEntity[] urls =
						item.status != null
								? item.status.getURLEntities()
								: null;
				if (urls != null) {
					sp = ( Spannable) h.textView.getText();
					for (URLEntity entity : urls) {
						applyHighlight(sp, entity.getStart(), entity.getEnd(),
								textLen);
					}
				}
			}
			if (h.dateView != null) {
				Date createdAt = item.status != null
						? item.status.getCreatedAt() : null;
				// DateParser.formatRelative turns the creation time into text relative to now; a
				// status without a date leaves the field empty.
				Date now = new Date();
				String date;
				if (createdAt != null) {
					date = DateParser.formatRelative(createdAt, now);
					h.dateView.setText(date);
				} else {
					h.dateView.setText("");
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(layoutResId, parent, false);
		return new TweetViewHolder(v);
	}
}
