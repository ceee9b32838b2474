package com.mivorio.dev31753.app37828;

import twitter4j.Status;
import twitter4j.User;

/**
 * Wraps one Status with its avatar URL. Every getter returns a default instead of failing when
 * status is null.
 */
public final class TweetItem {
	Status status = null;
	final String imageUrl;

	public TweetItem(Status data, String url) {
		status = data;
		imageUrl = url;
	}

	public boolean hasStatus() {
		return status != null;
	}

	/**
	 * Returns -1 when there is no status, which matches TweetAdapter.getItemId.
	 */
	public  long getId() {
		long id = -1;
		if (status != null)
			id = status.getId();
		return id;
	}

	public String getUserName() {
		String s = "";
		if (status != null) {
			User user = status.getUser();
			if (user != null)
				s = user.getName();
		}
		return s;
	}

	public String getScreenName() {
		String s = "";
		if (status != null) {
			User user = status.getUser();
			if (user != null)
				s = user.getScreenName();
		}
		return s;
	}

	public String getText() {
		return status != null
				? status.getText() : "";
	}

	/**
	 * Returns "" when there is no status, rather than a string holding only the separators.
	 */
	public String getDisplayText() {
		String s = "";
		if (hasStatus()) {
			s = getText() + " -- " + getUserName() + " (@" + getScreenName() + ")";
		}

		return s;
	}
}
