/*
 * Runs a Twitter timeline fetch on a background thread and reports back to a listener held through
 * a weak reference. Before the fetch starts, onPreExecute compares the listener's stored
 * wait-until time with the current time and cancels the task while a rate-limit window is still
 * open. doInBackground gets an application-only OAuth2 token, then hands the Twitter client and
 * the string arguments to the subclass's fetchFromTwitter. Errors travel through publishProgress
 * to onProgressUpdate, which either records a new wait-until time for rate limits or turns the
 * exception into a user message. Results go to onResults together with the cache snapshot and the
 * paging.
 */
package com.mivorio.dev31753.app37828;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.HttpResponseCode;
import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

abstract class TimelineTask extends AsyncTask {
	private String consumerKey = "";
	private String consumerSecret = "";
	private String accessToken = "";
	private String accessTokenSecret = "";

	protected Paging paging;
	private ConcurrentHashMap<String, String> cache;
	/**
	 * Snapshot of the shared cache taken in the constructor; onPostExecute hands this copy to the
	 * listener, not the live map.
	 */
	private HashMap<String, String> cacheCopy;
	private boolean cacheEnabled;
	/**
	 * Shared by all tasks and loaded from string resources by the first constructor call; it is
	 * shown for errors carrying the 1024 code that fetchTweets sets.
	 */
	private static String missingCredentialsMessage;
	/**
	 * Held weakly so a running task does not keep the listener alive; onCancelled sets it to null.
	 */
	private WeakReference<TimelineListener> listenerRef;

	public interface TimelineListener {
		void onResults(List<TweetItem> results, HashMap<String, String> cache,
					   boolean cacheEnabled, Paging paging);
		void setWaitUntil(String waitUntil);
		void onTooEarly(Date targetTime);
		void showError(String error);
		String getWaitUntil();
	}

	public TimelineTask(ConcurrentHashMap<String, String> cache,
						TimelineListener listener,
						String consumerKey,
						String consumerSecret,
						String accessToken,
						String accessTokenSecret,
						Paging paging, boolean cacheEnabled
	) {
		this.cacheCopy = new HashMap<>(cache);
		this.paging = paging;
		this.cacheEnabled = cacheEnabled;
		this.cache = cache;
		this.listenerRef = new WeakReference<>(listener);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		if (missingCredentialsMessage == null) {
			missingCredentialsMessage = MivorioApplication.getInstance().getString(R.string.twitter_missing_oath_credentials);
		}
	}

	/**
	 * Adds the given seconds to now and formats the result with createDateFormat, so the string
	 * can be stored as a wait-until value and read back by parseDate; 0 gives the current time.
	 */
	private static String formatFutureTime(int seconds) {
		String result = null;
		Calendar calendar = Calendar.getInstance();
		if (calendar != null) {
			calendar.setTime(new Date());

			calendar.add(Calendar.SECOND, seconds);

			SimpleDateFormat dateFormat = createDateFormat();
			Date future = calendar.getTime();
			if (future != null) {
				result = dateFormat.format(future);
			}
		}
		return result;
	}

	/**
	 * The same pattern both writes and reads wait-until strings, and its zone offset makes a
	 * stored value parse back to the same instant. Each call makes a new instance because
	 * SimpleDateFormat is not thread-safe.
	 */
	static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss Z",
				Locale.getDefault());

	}

	/**
	 * Returns null for null, empty or unparsable input, and onPreExecute treats that as no pending
	 * wait.
	 */
	private static Date parseDate(String dateString) {
		Date result = null;
		if (dateString != null && !dateString.equals("")) {
			SimpleDateFormat format = createDateFormat();

			try {
				result = format.parse(dateString);
			} catch (ParseException e) {

			}
		}
		return result;
	}

	/**
	 * Application-only auth needs only the consumer key and secret. A token failure is rewrapped
	 * with status code 1024, which onProgressUpdate maps to the missing-credentials message, and
	 * null is returned. An IllegalStateException from the subclass is reported without that code.
	 */
	private List<TweetItem> fetchTweets(String... args) {
		List<TweetItem> result = null;
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setIncludeEntitiesEnabled(true)
				.setApplicationOnlyAuthEnabled(true)
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(consumerSecret);
		Twitter twitter = new TwitterFactory(cb.build()).getInstance();

		try {
			twitter.getOAuth2Token();
		}
		catch (TwitterException e) {
			reportError(new TwitterException(e.getMessage(), e, 1024));
			return result;
		}

		try {
			result = fetchFromTwitter(twitter, args);

		}
		catch (IllegalStateException e) {
			reportError(new TwitterException(e));
		}

		return result;
	}

	public abstract List<TweetItem> fetchFromTwitter(Twitter twitter,
													 String... args);

	/**
	 * Subclasses call this from the background thread; publishProgress delivers the exception to
	 * onProgressUpdate on the UI thread.
	 */
	protected final void reportError(TwitterException e) {
		publishProgress(new TwitterException[] {e});
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchTweets((String []) params);
	}

	@Override
	protected void onCancelled(Object result) {
		listenerRef = null;
	}

	@Override
	protected void onPostExecute(Object result) {
		List<TweetItem> pageRes = (List<TweetItem>)result;
		if  (listenerRef != null) {
			TimelineListener listener = listenerRef.get();
			if  (listener != null) {
				// pageRes is null when the token request or the fetch failed.
				listener.onResults(pageRes, cacheCopy, cacheEnabled,
						paging);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		// Stays empty when the listener is gone, which skips the rate-limit check.
		String waitUntil = "";
		if  (listenerRef != null) {
			TimelineListener listener = listenerRef.get();
			if  (listener != null) {
				waitUntil = listener.getWaitUntil();
			}
		}

		if (!waitUntil.equals("")) {
			Date date = parseDate(waitUntil);
			// Formatting and then parsing the current time truncates it to whole seconds, the same
			// precision as the stored value.
			Date now = parseDate(formatFutureTime(0));
			if (date != null && now != null) {
				// Example: with the stored time 90 seconds ahead of now, the listener gets that
				// time through onTooEarly and the task is cancelled before doInBackground runs.
				// Once now reaches or passes the stored time, the wait is cleared and the fetch
				// goes ahead.
				if (now.compareTo(date) < 0) {
					if  (listenerRef != null) {
						TimelineListener listener = listenerRef.get();
						if  (listener != null) {
							listener.onTooEarly(date);
						}
					}
					cancel(true);
					return;
				} else {
					if  (listenerRef != null) {
						TimelineListener listener = listenerRef.get();
						if  (listener != null) {
							listener.setWaitUntil("");
						}
					}
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// Only the first element is read; reportError publishes a one-element array.
		TwitterException[] errors = (TwitterException[]) values;
		if (errors != null) {
			TwitterException e = errors[0];
			if (e != null) {
				if (e != null) {
					// Status 420 uses Retry-After, and 400 and 429 use the reset seconds. Any other
					// code leaves the wait at 0 and sets no message. Rate-limit errors never reach
					// showError.
					if (e.exceededRateLimitation()) {
						// Example: a 429 whose rate-limit status reports 300 seconds until reset
						// stores now plus 300 seconds, and the next onPreExecute cancels any fetch
						// started before that time.
						int limitWaitTime = 0;
						if (e.getStatusCode() == HttpResponseCode.ENHANCE_YOUR_CLAIM) {
							limitWaitTime = e.getRetryAfter();
						} else if (e.getStatusCode() == HttpResponseCode.BAD_REQUEST || e.getStatusCode() == HttpResponseCode.TOO_MANY_REQUESTS) {
							RateLimitStatus status = e.getRateLimitStatus();
							if (status != null) {
								limitWaitTime = status.getSecondsUntilReset();
							}
						}

						if (limitWaitTime != 0) {
							String dateString = formatFutureTime(limitWaitTime);
							if (dateString !=null) {
								if  (listenerRef != null) {
									TimelineListener listener = listenerRef.get();
									if  (listener != null) {
										listener.setWaitUntil(dateString);
									}
								}
							}
						}

						return;
					}

					TimelineListener listener = listenerRef.get();
					if  (listener != null) {
						// Each later check overwrites the earlier message: Twitter's error message
						// or else the exception message, then the missing-credentials text for
						// code 1024, then the network error text, then the no-connection text.
						String msg = e.getErrorMessage();
						if (msg == null)
							msg = e.getMessage();
						if (e.getStatusCode() == 1024) {
							msg = missingCredentialsMessage;
						}

						if (e.isCausedByNetworkIssue()) {
							msg = MivorioApplication.getInstance()
									.getString(R.string
											.network_connection_error);
						}

						Context ctx = MivorioApplication.getContext();
						// The connectivity check runs only when ACCESS_NETWORK_STATE is granted.
						boolean canCheckNetworkState =
								ctx.checkCallingOrSelfPermission(Manifest
										.permission.ACCESS_NETWORK_STATE)
										== PackageManager.PERMISSION_GRANTED;

						if (canCheckNetworkState && !NetworkUtils.isConnected(ctx)) {
							msg = MivorioApplication.getInstance().getString(R.string
									.no_data_connection);

						}

						listener.showError(msg);
					}
					return;
				}
			}
		}
	}
}
