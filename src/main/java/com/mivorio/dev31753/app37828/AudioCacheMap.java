package com.mivorio.dev31753.app37828;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by episode uri: state, file and resume position. Files live in
 * the cache directory; a file that an entry no longer uses is deleted and the delete listener told.
 */
public class AudioCacheMap {

	/** Told when the map has deleted a file that an entry no longer uses. */
	public interface MapDeleteListener {
		void onDeleted(String key, String path, boolean ok);
	}

	/** A placeholder for "no map yet". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public MapDeleteListener deleteListener;
	public CacheSnapshot.StatusListener statusListener;
	/**
	 * Several services touch the map, hence a concurrent map; it rejects null keys and values.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(MapDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Only writers create entries; the getters leave the map unchanged.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	/** The entry for key; an empty one when there is none. */
	public CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		// The empty item is not stored, so changing it never reaches the map.
		return item == null ? CacheItem.empty() : item;
	}

	public CacheItem.CacheState getState(String key) {
		return getCacheItem(key).state;
	}

	/** Sets the state, making the entry if needed, and tells the status listener. */
	public void setState(String key, CacheItem.CacheState state) {
		entry(key).state = state;
		CacheSnapshot.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	public void setAvailable(String key, boolean available) {
		entry(key).available = available;
	}

	/** Whether key has a downloaded file that can be played. */
	public boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		// An entry marked available whose fileName is "" still counts as not downloaded.
		return item != null && item.available && item.fileName.length() > 0;
	}

	public String getCacheDirectory() {
		return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * The full path of key's file, "" when it has none. A key without an entry that is a bare file
	 * name (an entry's fileName) is taken as a file in the cache directory.
	 */
	public String getFilePath(String key) {
		CacheItem item = items.get(key);
		// With no entry, "ab12.mp3" is taken as a cache file, while a key containing '/' gets "".
		String name = item != null ? item.fileName : key.indexOf('/') < 0 ? key : "";
		// A name starting with "/" is returned as it is; any other name resolves under the cache
		// directory.
		return name.length() == 0 || name.startsWith("/") ? name : new File(getCacheDirectory(), name).getPath();
	}

	/** Sets key's file; a file in the cache directory is kept by name. Its old file is deleted. */
	public void setFilePath(String key, String path) {
		CacheItem item = entry(key);
		// The old path is read before fileName changes, otherwise the old file could not be found.
		String old = getFilePath(key);
		File file = new File(path);
		// For example, <cache dir>/ab12.mp3 is stored as "ab12.mp3", and any other path is stored
		// whole.
		item.fileName = getCacheDirectory().equals(file.getParent()) ? file.getName() : path;
		// Setting the same file again deletes nothing.
		if (old.length() > 0 && !old.equals(getFilePath(key)))
			delete(key, old);
	}

	/** A new file path in the cache directory for key, with the extension of key's file. */
	public String createFilePath(String key) {
		String last = key.substring(key.lastIndexOf('/') + 1);
		int dot = last.lastIndexOf('.');
		// "ep.mp3" gives ".mp3" (6 - 2 = 4); "ep.mp3?t=1" gives "" (10 - 2 = 8 > 5); ".hidden"
		// gives "" (dot at 0).
		String extension = dot > 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
		// A random name, so two entries never share a file.
		return new File(getCacheDirectory(), UUID.randomUUID() + extension).getPath();
	}

	public int getProgress(String key) {
		return getCacheItem(key).progress;
	}

	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public void setProgressState(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/**
	 * Takes other's entries in: other's record wins, but a downloaded file is not lost when other's
	 * record has none. When both have a file, this map's file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			CacheItem theirs = e.getValue();
			CacheItem mine = items.get(e.getKey());
			CacheItem merged = new CacheItem();
			merged.state = theirs.state;
			merged.progress = theirs.progress;
			merged.available = theirs.available;
			// Their record has no file, so this map's file and availability are kept.
			if (mine != null && theirs.fileName.length() == 0) {
				merged.available = mine.available;
				merged.fileName = mine.fileName;
			} else if (mine != null && mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName))
				delete(e.getKey(), getFilePath(e.getKey()));
			// Their file wins whenever they have one.
			if (theirs.fileName.length() > 0)
				merged.fileName = theirs.fileName;
			// A new item replaces the old one; holders of the old object keep seeing its old
			// values.
			items.put(e.getKey(), merged);
		}
	}

	/**
	 * Writes the entries to filename in app storage: their count, then each one's key, state,
	 * availability, file and progress.
	 */
	public void save(Context context, String filename) throws IOException {
		// A copy, so the count written matches the entries that follow even while the map changes.
		Map<String, CacheItem> copy = new HashMap<>(items);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(copy.size());
			for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
				out.writeUTF(e.getKey());
				// States are stored by name, so renaming a constant makes load fail with
				// IllegalArgumentException.
				out.writeUTF(e.getValue().state.name());
				out.writeBoolean(e.getValue().available);
				// writeUTF needs a non-null string of at most 65535 encoded bytes.
				out.writeUTF(e.getValue().fileName);
				out.writeInt(e.getValue().progress);
			}
		}
	}

	/** Adds the entries that save wrote to filename; the listeners are not told. */
	public void load(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of zero or less adds nothing. Loaded keys replace existing ones. A truncated
			// file throws EOFException and keeps what was read before.
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.available = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				items.put(key, item);
			}
		}
	}

	private void delete(String key, String path) {
		File file = new File(path);
		// A file that is already gone is not reported to the listener.
		if (!file.exists())
			return;
		// A failed delete is still reported, with ok false.
		boolean ok = file.delete();
		// The field is read once, so a listener cleared meanwhile is not called after the null
		// check.
		MapDeleteListener listener = deleteListener;
		if (listener != null)
			listener.onDeleted(key, path, ok);
	}
}
