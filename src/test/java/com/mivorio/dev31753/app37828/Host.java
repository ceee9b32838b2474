package com.mivorio.dev31753.app37828;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it runs the services that the app starts and binds,
 * as the system would, on the main looper, and tells MediaPlayer about the sources the app plays.
 * Registered for every run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Host extends ShadowContextImpl {

	/**
	 * Keyed by class name: one controller per service class, as the system keeps one instance.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared across all services and never reset.
	 */
	private static int startId;

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** Runs what is posted to the main looper, waiting for background work, until cond holds. */
	public static void idleUntil(java.util.function.BooleanSupplier cond, long timeoutMillis) {
		// The condition is checked at least once, even with no time left.
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean())
				return;
			try {
				// Lets background threads run between looper turns.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("condition not met within " + timeoutMillis + " ms");
	}

	/**
	 * Stops every service, so that the next test starts with none. Destroying idles the main
	 * looper, so a service that another one starts as it stops is run and then stopped as well.
	 */
	public static void reset() {
		// A pass can start new services, so it repeats until none remain.
		while (!services.isEmpty()) {
			List<ServiceController<? extends Service>> running = new ArrayList<>(services.values());
			services.clear();
			for (ServiceController<? extends Service> c : running)
				c.destroy();
		}
	}

	/**
	 * MediaPlayer's media info for every source that exists: a web address that answers with audio
	 * (a stream without a length never ends), a file, a file descriptor; its duration from its size
	 * at 128 kbit/s. A source that does not exist has none, so setDataSource throws.
	 */
	private static void registerMedia() {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				// The source is named by its length, which size() reads back; -1 when the
				// descriptor cannot be read.
				return "fd:" + length(new FileInputStream(fd).getChannel(), offset);
			} catch (IOException e) {
				return "fd:-1";
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			long size = size(source);
			// 128 kbit/s is 16 bytes per ms, so a size of 160000 bytes lasts 10000 ms;
			// Long.MAX_VALUE caps at Integer.MAX_VALUE ms.
			return size < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) Math.min(size / 16, Integer.MAX_VALUE), 0);
		});
	}

	/** The length of what starts at offset: a file, or an entry of a zip (an asset in the app's package). */
	private static long length(FileChannel ch, long offset) throws IOException {
		// The ZIP end record is 22 bytes and may be followed by a comment of up to 65535 bytes, so
		// the last 65557 bytes hold it.
		ByteBuffer end = ByteBuffer.allocate((int) Math.min(ch.size(), 65557)).order(ByteOrder.LITTLE_ENDIAN);
		ch.read(end, ch.size() - end.capacity());
		// Scans backwards for the end record's signature; a file shorter than 22 bytes skips the
		// scan.
		for (int i = end.capacity() - 22; i >= 0; i--) {
			if (end.getInt(i) != 0x06054b50)
				continue;
			ByteBuffer e = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer l = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
			long entry = end.getInt(i + 16) & 0xffffffffL;
			// One central directory record per entry, read from the offset the end record gives.
			for (int k = end.getShort(i + 10) & 0xffff; k > 0; k--) {
				e.clear();
				ch.read(e, entry);
				long header = e.getInt(42) & 0xffffffffL;
				l.clear();
				ch.read(l, header);
				// An entry matches when its data, after the 30-byte local header and its name and
				// extra field, starts at offset.
				if (header + 30 + (l.getShort(26) & 0xffff) + (l.getShort(28) & 0xffff) == offset)
					return e.getInt(24) & 0xffffffffL;
				// Each central record is 46 bytes plus its name, extra field and comment.
				entry += 46 + (e.getShort(28) & 0xffff) + (e.getShort(30) & 0xffff) + (e.getShort(32) & 0xffff);
			}
		}
		// Not an entry of a zip: whatever the file holds from offset on, e.g. 1000 bytes at offset
		// 0 gives 1000.
		return ch.size() - offset;
	}

	private static long size(DataSource source) {
		try {
			// The source string is read from DataSource's private field.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String name = (String) field.get(source);
			if (name.startsWith("fd:"))
				return Long.parseLong(name.substring(3));
			if (!name.startsWith("http"))
				return new File(name).isFile() ? new File(name).length() : -1;
			HttpURLConnection c = (HttpURLConnection) new URL(name).openConnection();
			c.setRequestMethod("HEAD");
			// Only a 200 answer with an audio content type counts; String.valueOf turns a missing
			// type into "null", which fails the test.
			boolean audio = c.getResponseCode() == 200 && String.valueOf(c.getContentType()).startsWith("audio/");
			long length = c.getContentLengthLong();
			c.disconnect();
			// A stream without a length gets Long.MAX_VALUE, so its duration is the largest one
			// and it never ends.
			return !audio ? -1 : length < 0 ? Long.MAX_VALUE : length;
		} catch (ReflectiveOperationException | IOException e) {
			return -1;
		}
	}

	private static ServiceController<? extends Service> running(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			// Set again for each new service.
			registerMedia();
			try {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			// Known before it is created: create() idles the main looper, which may start or bind it again.
			services.put(name, c);
			c.create();
		}
		return c;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		super.startService(intent);
		// A copy, so later changes by the caller do not reach the posted call.
		final Intent copy = new Intent(intent);
		// Delivered on a later looper turn, as the system does, with a new start id each time.
		post(() -> running(copy).get().onStartCommand(copy, 0, ++startId));
		return intent.getComponent();
	}

	@Implementation
	protected ComponentName startForegroundService(Intent intent) {
		// Handled exactly like startService.
		return startService(intent);
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		super.stopService(intent);
		String name = intent.getComponent().getClassName();
		post(() -> {
			ServiceController<? extends Service> c = services.remove(name);
			if (c != null)
				c.destroy();
		});
		// Checked before the posted removal runs, so true means the service is running now.
		return services.containsKey(name);
	}

	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		final Intent copy = new Intent(intent);
		post(() -> {
			IBinder binder = running(copy).get().onBind(copy);
			// The connection is told on a later looper turn, never inside bindService.
			connection.onServiceConnected(copy.getComponent(), binder);
		});
		return true;
	}

	/** A bound service runs on until it is stopped or reset. */
	@Implementation
	protected void unbindService(ServiceConnection connection) {
	}
}
