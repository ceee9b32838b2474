package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A podcast's list of tracks with its current position and play settings. A screen builds it with
 * PlaylistBuilder, either at once from its resource arrays or, when they name a feed, through its
 * PlaylistManager, which expands the feed and keeps the result in a JSON file (PlaylistLoader).
 */
public class Playlist {

	/**
	 * Also stored by name in the playlist file, like RepeatMode and AdvanceMode.
	 */
	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	/** Persisted by name (REPEAT_MODE), so the constants keep their names. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the list moves on: the user asked for it, or the track ended. */
	public enum AdvanceTrigger { MANUAL, AUTOMATIC }

	/** Whether the list moves on by itself when a track ends (AUTOMATIC) or waits for the user. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	/** The folder that asset tracks are named relative to; the part of the id before its '/'. */
	public String folder;
	/** The class name of the episode screen. */
	public String itemClassName;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AdvanceMode advanceMode = AdvanceMode.MANUAL;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	// What the managers copy from a folder playlist into the expanded one.
	public String author;
	public String description;
	public String imageUrl;
	public String link;
	public String artwork;
	public String category;
	public String audioServerUri;
	public String trackNameWatermark;
	public int trackNumberOffset;
	public boolean loop;
	public boolean shuffle;
	public boolean autoDJ;
	public boolean continuousPlay;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means there is no current track; setCurrentIndex does not check its argument.
	 */
	private int currentIndex = -1;

	/** Nothing to prepare: a playlist is complete once built or read. */
	public static void ensureLoaded() {
	}
	public static void prepare() { ensureLoaded(); }

	/** Whether the resource arrays name a feed, so that the list needs the manager's EXPAND step. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// types needs at least as many entries as files, or the lookup runs past its end.
		for (int i = 0; i < files.length; i++)
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.FEED)
				return true;
		return false;
	}

	/** The current track's index, -1 when there is none. */
	public int currentIndex() {
		return currentIndex;
	}
	public int getCurrentIndex() { return currentIndex(); }

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** The current track, or null. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}
	public AudioItem currentItem() { return getCurrentItem(); }
	public AudioItem getCurrent() { return getCurrentItem(); }

	/** The track at index, or null when the index is not valid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}
	public AudioItem itemAt(int index) { return getItem(index); }
	public AudioItem get(int index) { return getItem(index); }

	public int size() {
		return items.size();
	}
	public int getCount() { return size(); }

	/** The uri of the track at index, or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}
	public String uriAt(int index) { return getUri(index); }
	public String getUrl(int index) { return getUri(index); }
	public String getPath(int index) { return getUri(index); }

	/** The index of this very item, -1 when it is not in the list. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first track with this uri, -1 when there is none. */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}
	public int indexOfUri(String uri) { return indexOf(uri); }
	public int indexOfPath(String uri) { return indexOf(uri); }

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}
	public boolean isValid(int index) { return isValidIndex(index); }

	/** Whether index is the current track's. */
	public boolean isCurrent(int index) {
		// -1 is never current, even when there is no current track.
		return index != -1 && index == currentIndex;
	}
	public boolean isCurrentIndex(int index) { return isCurrent(index); }

	/** Whether other is this very object. */
	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/** Whether other is the same podcast's list (the same id), perhaps built or read again. */
	public boolean matches(Playlist other) {
		// Two lists without an id never match, not even the same object.
		return other != null && id != null && id.equals(other.id);
	}
	public boolean isSamePlaylist(Playlist other) { return matches(other); }
	public boolean isSameAs(Playlist other) { return matches(other); }

	/**
	 * Moves to the next track: ONE_TRACK repeats on an AUTOMATIC advance, ALL_TRACKS wraps round
	 * and SHUFFLE picks another track. False when the list has ended.
	 */
	public boolean advance(AdvanceTrigger trigger) {
		if (items.isEmpty())
			return false;
		// ONE_TRACK replays only when a track ends; a MANUAL advance still moves on.
		if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// With SHUFFLE on two or more tracks this is replaced below. E.g. 5 tracks, current 2: (3
		// + nextInt(4)) % 5 gives 3, 4, 0 or 1, never 2. That result is always in range, so a
		// shuffled list never ends.
		int next = currentIndex + 1;
		// Shuffle picks any track but the current one; any track at all when there is none.
		if (playOrder == PlayOrder.SHUFFLE && items.size() > 1)
			next = isValidIndex(currentIndex) ? (currentIndex + 1 + new Random().nextInt(items.size() - 1)) % items.size()
					: new Random().nextInt(items.size());
		// Past the last track only ALL_TRACKS wraps to the first. A single track under SHUFFLE
		// also takes this sequential path.
		if (next >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/** Moves to the previous track, wrapping round only with ALL_TRACKS. False at the start. */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// From the first track, or from no track, ALL_TRACKS wraps to the last.
		if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
			return false;
		currentIndex = items.size() - 1;
		return true;
	}

	/**
	 * org.json's put drops a key whose value is null. Null fields are therefore absent, and
	 * fromJson's optString(key, null) reads them back as null. Track types are stored by name.
	 */
	private JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.stream.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year).put("date", item.date));
		// These keys must match fromJson's; getString, getInt and getBoolean there throw
		// JSONException when a key is missing.
		return new JSONObject().put("id", id).put("title", title).put("folder", folder)
				.put("itemClassName", itemClassName).put("playOrder", playOrder.name())
				.put("repeatMode", repeatMode.name()).put("advanceMode", advanceMode.name())
				.put("playerState", playerState.name()).put("currentIndex", currentIndex)
				.put("author", author).put("description", description).put("imageUrl", imageUrl)
				.put("link", link).put("artwork", artwork).put("category", category)
				.put("audioServerUri", audioServerUri).put("trackNameWatermark", trackNameWatermark)
				.put("trackNumberOffset", trackNumberOffset).put("loop", loop).put("shuffle", shuffle)
				.put("autoDJ", autoDJ).put("continuousPlay", continuousPlay).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject o) throws JSONException {
		Playlist p = new Playlist();
		p.id = o.optString("id", null);
		p.title = o.optString("title", null);
		p.folder = o.optString("folder", null);
		p.itemClassName = o.optString("itemClassName", null);
		// valueOf throws IllegalArgumentException, not JSONException, for a name that is no longer
		// in the enum.
		p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
		p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		p.advanceMode = AdvanceMode.valueOf(o.getString("advanceMode"));
		p.playerState = AudioService.PlayerState.valueOf(o.getString("playerState"));
		p.currentIndex = o.getInt("currentIndex");
		p.author = o.optString("author", null);
		p.description = o.optString("description", null);
		p.imageUrl = o.optString("imageUrl", null);
		p.link = o.optString("link", null);
		p.artwork = o.optString("artwork", null);
		p.category = o.optString("category", null);
		p.audioServerUri = o.optString("audioServerUri", null);
		p.trackNameWatermark = o.optString("trackNameWatermark", null);
		p.trackNumberOffset = o.getInt("trackNumberOffset");
		p.loop = o.getBoolean("loop");
		p.shuffle = o.getBoolean("shuffle");
		p.autoDJ = o.getBoolean("autoDJ");
		p.continuousPlay = o.getBoolean("continuousPlay");
		JSONArray tracks = o.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			// Only uri and type are required for each track.
			AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
					t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
			item.artist = t.optString("artist", null);
			item.album = t.optString("album", null);
			item.year = t.optString("year", null);
			item.date = t.optString("date", null);
			p.items.add(item);
		}
		return p;
	}

	/**
	 * The progress of a PlaylistLoader or PlaylistBuilder, which a manager runs on its worker
	 * thread. The main thread cancels by setting CANCELLED, which no later step replaces.
	 */
	public abstract static class Progress {
		/**
		 * CANCELLED is final: every other move goes through moveTo, which leaves it in place.
		 */
		public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		private static final AtomicReferenceFieldUpdater<Progress, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(Progress.class, LoaderState.class, "state");

		/**
		 * Volatile because cancel writes it on the main thread while the worker reads it.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/** Moves to next, unless cancelled (even by a cancel meanwhile): then false. */
		boolean moveTo(LoaderState next) {
			// Retries when the state changed between the read and the compare-and-set. Any state
			// but CANCELLED may be replaced, DONE included.
			for (LoaderState now = state; now != LoaderState.CANCELLED; now = state)
				if (STATE.compareAndSet(this, now, next))
					return true;
			return false;
		}
	}

	/**
	 * Reads (new PlaylistLoader()) or writes (new PlaylistLoader(playlist)) a playlist file in the
	 * app's storage: JSON holding the time it was written and the playlist.
	 */
	public static class PlaylistLoader extends Progress {
		/** When the opened file was written, in ms. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject opened;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its timestamp; FileNotFoundException when there is none. */
		public void open(Context context, String filename) throws IOException {
			// The result is not checked: a cancelled loader still reads the file.
			moveTo(LoaderState.RUNNING);
			try (FileInputStream in = context.openFileInput(filename)) {
				// UTF-8 on both sides, as save writes it.
				opened = new JSONObject(new String(StreamUtils.readAll(in), "UTF-8"));
				timestamp = opened.getLong("timestamp");
			} catch (IOException | JSONException e) {
				moveTo(LoaderState.FAILED);
				// FileNotFoundException passes through as it is; a JSON error becomes an
				// IOException that names the file.
				throw e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
			}
		}

		/** The playlist of the opened file. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Call only after a successful open; before that, opened is null.
			try {
				Playlist result = fromJson(opened.getJSONObject("playlist"));
				moveTo(LoaderState.DONE);
				return result;
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e.getMessage(), e);
			}
		}

		/**
		 * Only for a loader made with a playlist. MODE_PRIVATE replaces any existing file.
		 */
		public void save(Context context, String filename) throws IOException {
			moveTo(LoaderState.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// Set before writing, so the field and the file hold the same time.
				timestamp = System.currentTimeMillis();
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
						.toString().getBytes("UTF-8"));
				moveTo(LoaderState.DONE);
			} catch (IOException | JSONException e) {
				moveTo(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Makes a playlist: a screen's (new PlaylistBuilder(context), with the tracks of its resource
	 * arrays or none) or a manager's expansion (new PlaylistBuilder(id, title), which fetches the
	 * feeds the arrays name). A manager cancels it from the main thread; cancel also breaks off a
	 * running download.
	 */
	public static class PlaylistBuilder extends Progress {
		/** The playlist's id; its part before '/' is the asset folder. */
		public String storageKey;
		public String title;
		public AdvanceMode advanceMode = AdvanceMode.MANUAL;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String itemClassName;
		public String author;
		public String description;
		public String imageUrl;
		public String link;
		public String artwork;
		public String category;
		public String audioServerUri;
		public String trackNameWatermark;
		public int trackNumberOffset;
		public boolean loop;
		public boolean shuffle;
		public boolean autoDJ;
		public boolean continuousPlay;

		/**
		 * Volatile so that cancel on the main thread sees the connection the worker is using.
		 */
		private volatile HttpURLConnection connection;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.storageKey = id;
			this.title = title;
		}

		public void cancel() {
			// Set directly, not through moveTo, so a cancel overrides any state, DONE included.
			// The state is set first and the connection disconnected after: a worker that has not
			// yet published its connection sees the cancel in addFeed.
			state = LoaderState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		/** Adds the tracks of the four string arrays (files, titles, descriptions, track types). */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			// titles, descriptions and types need at least as many entries as files.
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return withResources(context, filesResId, titlesResId, descriptionsResId, typesResId); }

		/**
		 * Adds one track per entry; a feed entry adds the episodes the feed lists. A feed that
		 * cannot be read fails the whole build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only a fresh builder starts running. A cancelled, failed or built one adds nothing,
			// since the loop requires RUNNING.
			if (isPending())
				moveTo(LoaderState.RUNNING);
			// Checked for each entry, so a cancel or a failed feed stops the rest.
			for (int i = 0; i < files.length && isRunning(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
				if (type != AudioItem.TrackType.FEED) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					addFeed(files[i]);
				} catch (IOException | XmlPullParserException e) {
					// False after a cancel, whose disconnect makes the read throw. Then nothing is
					// printed and the state stays CANCELLED.
					if (moveTo(LoaderState.FAILED))
						e.printStackTrace();
				}
			}
			return this;
		}

		/** Adds the RSS 2.0 items that have an enclosure: title, description, date and audio url. */
		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			URL url = new URL(feedUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Published before the cancel check below, so a cancel that arrives after this point
			// disconnects it.
			connection = c;
			try {
				// 15 s to connect and 30 s for each blocking read.
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				// Catches a cancel that came before the connection was published, which cancel
				// itself could not disconnect.
				if (isCancelled())
					return;
				// Any status but 200 fails this feed, and with it the whole build.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(feedUrl + ": HTTP " + c.getResponseCode());
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML declaration.
				parser.setInput(c.getInputStream(), null);
				String channelTitle = null, channelAuthor = null;
				String itemTitle = null, itemDescription = null, itemDate = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String name = parser.getName();
					// The first itunes:author, the channel's or an item's, becomes the artist of
					// every later track; tracks ended before it get none.
					if (event == XmlPullParser.START_TAG && parser.getNamespace().length() > 0) {
						// Of other vocabularies only itunes:author counts: itunes:title,
						// media:description and the like do not replace the RSS elements.
						if ("author".equals(name) && "http://www.itunes.com/dtds/podcast-1.0.dtd".equals(parser.getNamespace()) && channelAuthor == null)
							channelAuthor = parser.nextText();
					} else if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// Cleared at each item so that one item's values never carry into the
							// next.
							itemTitle = itemDescription = itemDate = enclosure = null;
						} else if ("enclosure".equals(name) && inItem)
							enclosure = new URL(url, parser.getAttributeValue(null, "url")).toString();
						else if ("title".equals(name) && inItem)
							itemTitle = parser.nextText();
						else if ("description".equals(name) && inItem)
							itemDescription = parser.nextText();
						else if ("pubDate".equals(name) && inItem)
							itemDate = parser.nextText();
						else if ("title".equals(name) && channelTitle == null)
							channelTitle = parser.nextText();
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An item without an enclosure adds no track.
						if (enclosure == null)
							continue;
						AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE);
						item.artist = channelAuthor;
						item.album = channelTitle;
						item.date = itemDate;
						Date date = DateParser.parse(itemDate);
						// date keeps the feed's own text; a date that cannot be parsed leaves year
						// null.
						item.year = date == null ? null : new SimpleDateFormat("yyyy", Locale.US).format(date);
						items.add(item);
					}
				}
			} finally {
				// Cleared before disconnecting, also on an early return or a failure, so a later
				// cancel leaves the finished connection alone.
				connection = null;
				c.disconnect();
			}
		}

		/** The playlist; null when the build was cancelled or a feed failed. */
		public Playlist build() {
			// isFailed is checked first because moveTo would replace FAILED with DONE. moveTo
			// fails only after a cancel.
			if (isFailed() || !moveTo(LoaderState.DONE))
				return null;
			Playlist p = new Playlist();
			p.id = storageKey;
			p.title = title;
			// "music/show" gives "music"; no '/', or a '/' at the start, gives null.
			p.folder = storageKey != null && storageKey.indexOf('/') > 0 ? storageKey.substring(0, storageKey.indexOf('/')) : null;
			p.itemClassName = itemClassName;
			p.playOrder = playOrder;
			p.repeatMode = repeatMode;
			p.advanceMode = advanceMode;
			p.author = author;
			p.description = description;
			p.imageUrl = imageUrl;
			p.link = link;
			p.artwork = artwork;
			p.category = category;
			p.audioServerUri = audioServerUri;
			p.trackNameWatermark = trackNameWatermark;
			p.trackNumberOffset = trackNumberOffset;
			p.loop = loop;
			p.shuffle = shuffle;
			p.autoDJ = autoDJ;
			p.continuousPlay = continuousPlay;
			// Copied, so the builder's list and the playlist's list are separate.
			p.items.addAll(items);
			return p;
		}
	}
}
