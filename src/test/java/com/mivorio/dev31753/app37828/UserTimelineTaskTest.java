package com.mivorio.dev31753.app37828;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitterapi.TwitterApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The timeline task against the Twitter API stand-in, with the test as its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTimelineTaskTest implements TimelineTask.TimelineListener {

	private List<TweetItem> results;
	private String error;
	private String waitUntil = "";
	private Date tooEarly;
	private boolean done;

	@Before
	public void start() throws Exception {
		TwitterApi.start();
	}

	private void run(String key, String secret) {
		done = false;
		new UserTimelineTask(new ConcurrentHashMap<>(), this, key, secret, "", "", new Paging(1, 5), false)
				.execute(new String[]{" @mivorio"});
		Host.idleUntil(() -> done, 10000);
	}

	@Test
	public void newestTweetsArrive() {
		run("key", "secret");
		assertNull(error);
		assertEquals(5, results.size());
		TweetItem newest = results.get(0);
		assertEquals(1012, newest.getId());
		assertTrue(newest.getText().startsWith("Lists That Work"));
		assertEquals("Mivorio", newest.getUserName());
		assertEquals("mivorio", newest.getScreenName());
		assertEquals("http://127.0.0.1:18780/twitter/mivorio.png", newest.imageUrl);
	}

	@Test
	public void badCredentialsShowTheMessage() {
		run("", "");
		assertNull(results);
		assertEquals(MivorioApplication.getInstance().getString(R.string.twitter_missing_oath_credentials), error);
	}

	@Test
	public void rateLimitWaitsUntilTheGivenTime() throws Exception {
		TwitterApi.rateLimitNext(90);
		run("key", "secret");
		assertNull(results);
		assertNull(error);
		Date until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).parse(waitUntil);
		assertTrue(until.getTime() > System.currentTimeMillis() + 80000);
		run("key", "secret");
		assertEquals(until, tooEarly);
	}

	@Override
	public void onResults(List<TweetItem> results, HashMap<String, String> cache, boolean cacheEnabled, Paging paging) {
		this.results = results;
		done = true;
	}

	@Override
	public void setWaitMessage(String waitMessage) {
		waitUntil = waitMessage;
	}

	@Override
	public void onTooEarly(Date targetTime) {
		tooEarly = targetTime;
		done = true;
	}

	@Override
	public void showError(String error) {
		this.error = error;
	}

	@Override
	public String getLastDate() {
		return waitUntil;
	}
}
