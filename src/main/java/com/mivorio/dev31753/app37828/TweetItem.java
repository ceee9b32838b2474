/*
 * Wraps an optional twitter4j Status together with the avatar URL picked for it. Its getters give
 * an empty string or -1 when the status, or for the names its user, is null. getDisplayText joins
 * the text, the display name and the @handle into one line, and it is empty without a status.
 */
package com.mivorio.dev31753.app37828;

import twitter4j.Status;
import twitter4j.User;

public final class TweetItem {
	Status status = null;
	final String imageUrl;

	public TweetItem(Status status, String imageUrl) {
		this.status = status;
		this.imageUrl = imageUrl;
	}

	public boolean hasStatus() {
		return status != null;
	}

	public  long getId() {
		long id = -1;
		if (status != null)
			id = status.getId();
		return id;
	}

	public String getUserName() {
		String name = "";
		if (status != null) {
			User user = status.getUser();
			if (user != null)
				name = user.getName();
		}
		return name;
	}

	public String getScreenName() {
		String screenName = "";
		if (status != null) {
			User user = status.getUser();
			if (user != null)
				screenName = user.getScreenName();
		}
		return screenName;
	}

	public String getText() {
		return status != null
				? status.getText() : "";
	}

	public String getDisplayText() {
		String displayText = "";
		if (hasStatus()) {
			displayText = getText() + " -- " + getUserName() + " (@" + getScreenName() + ")";
		}

		return displayText;
	}
}
