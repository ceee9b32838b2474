/*
 * Fetches one user's timeline for TimelineTask. The first argument is trimmed and stripped of
 * leading @ signs, then passed to getUserTimeline, with the task's paging when there is one. Each
 * returned status becomes a TweetItem with its author's profile image URL. A retweet is replaced
 * by the status it retweeted, so the original author is shown.
 */
package com.mivorio.dev31753.app37828;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class UserTimelineTask extends TimelineTask {

	public UserTimelineTask(ConcurrentHashMap<String, String> cache,
							TimelineListener listener,
							String consumerKey,
							String consumerSecret,
							String accessToken,
							String accessTokenSecret,
							Paging paging, boolean cacheEnabled
	) {
		super(cache, listener, consumerKey, consumerSecret, accessToken,
				accessTokenSecret, paging, cacheEnabled);
	}

	@Override
	public List<TweetItem> fetchFromTwitter(Twitter twitter,
											String... args) {
		List<TweetItem> result = null;
		// A null args array gives a null result.
		if (args == null) return result;
		String name = args[0];
		if (name != null && !name.equals("")) {
			name = name.trim();
			if (name != null) {
				int startPos = 0;
				// Example: " @@abc " trims to "@@abc", startPos stops at 2, and the name becomes
				// "abc".
				while (startPos < name.length() && name.charAt(startPos) == '@')
					startPos = startPos + 1;
				name = name.substring(startPos).trim();
			}
		}
		List<twitter4j.Status> feed = null;

		if (twitter != null && !isCancelled()) {
			try {
				if (paging != null) {
					feed = twitter.getUserTimeline(name, paging);
				} else {
					feed = twitter.getUserTimeline(name);
				}
			} catch (TwitterException e) {
				e.printStackTrace();
				reportError(e);
			}
		}
		if (feed != null && twitter != null) {
			result = new ArrayList<>();
			for (twitter4j.Status status : feed) {
				// On cancel, the items built so far are returned.
				if (isCancelled()) {
					return result;
				}
				if (status.isRetweet()) {
					twitter4j.Status orig = status.getRetweetedStatus();
					if (orig != null) {
						status = orig;
					}
				}
				// The avatar comes from the user of the status actually shown, so a retweet
				// carries the original author's image.
				String imageUrl = status.getUser().getProfileImageURL()
						.toString();
				if (imageUrl != null) {
					TweetItem item = new TweetItem(status, imageUrl);
					result.add(item);
				}
			}
		}
		return result;
	}
}
