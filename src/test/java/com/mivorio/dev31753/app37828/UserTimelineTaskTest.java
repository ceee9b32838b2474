/*
 * Runs UserTimelineTask once against TwitterApi with this test as its TimelineListener, and waits
 * until onResults or onTooEarly sets done. The callbacks record the results and any error text,
 * while setWaitUntil and getWaitUntil report no wait.
 */
package com.mivorio.dev31753.app37828;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
	private boolean done;

	@Before
	public void start() throws Exception {
		TwitterApi.start();
	}

	private void run() {
		// Paging(1, 5) asks for page 1 with a count of 5, which is why five tweets arrive.
		new UserTimelineTask(new ConcurrentHashMap<>(), this, "key", "secret", "", "", new Paging(1, 5), false)
				.execute(new String[]{" @mivorio"});
		Host.idleUntil(() -> done, 10000);
	}

	@Test
	public void newestTweetsArrive() {
		// run asks for " @mivorio": the task strips the space and the '@' of a name as typed.
		run();
		// Null means showError was never called.
		assertNull(error);
		assertEquals(5, results.size());
		TweetItem newest = results.get(0);
		assertEquals(1012, newest.getId());
		assertTrue(newest.getText().startsWith("Lists That Work"));
		assertEquals("Mivorio", newest.getUserName());
		assertEquals("mivorio", newest.getScreenName());
		assertEquals("http://127.0.0.1:18780/twitter/mivorio.png", newest.imageUrl);
	}

	@Override
	public void onResults(List<TweetItem> results, HashMap<String, String> cache, boolean cacheEnabled, Paging paging) {
		this.results = results;
		done = true;
	}

	@Override
	public void setWaitUntil(String waitUntil) {
	}

	@Override
	public void onTooEarly(Date targetTime) {
		// Setting done here as well ends the wait when the task reports that it is too early,
		// instead of running until the 10000 ms limit.
		done = true;
	}

	@Override
	public void showError(String error) {
		this.error = error;
	}

	@Override
	public String getWaitUntil() {
		return "";
	}
}
