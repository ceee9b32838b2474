// Stand-in for the Android Support Library's android.support.v4.content.LocalBroadcastManager:
// an in-process broadcast bus that delivers on the main thread to the receivers whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Object[]> receivers = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		appContext = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new manager, with no receivers, replaces the old one whenever the application context
		// differs; the support library keeps its first instance for the whole process.
		if (instance == null || instance.appContext != app)
			instance = new LocalBroadcastManager(app);
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			receivers.add(new Object[] { receiver, filter });
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receivers) {
			for (int i = receivers.size() - 1; i >= 0; i--)
				if (receivers.get(i)[0] == receiver)
					receivers.remove(i);
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matched = new ArrayList<>();
		synchronized (receivers) {
			for (Object[] r : receivers) {
				IntentFilter filter = (IntentFilter) r[1];
				if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
					matched.add((BroadcastReceiver) r[0]);
			}
		}
		if (matched.isEmpty())
			return false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : matched) {
					boolean registered;
					synchronized (receivers) {
						registered = false;
						for (Object[] r : receivers)
							registered |= r[0] == receiver;
					}
					if (registered)
						receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
