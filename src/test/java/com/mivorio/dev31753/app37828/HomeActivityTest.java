/*
 * Walks every entry of the home screen's list, clicks it, checks that the started intent resolves
 * to a declared activity, then builds that activity from the intent and checks that its title
 * equals the entry's text.
 */
package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: each entry tapped opens the screen it names (declared in the manifest), which shows
 * that entry's title.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView entries = home.getListView();
		// With an empty list the loop below would check nothing and the test would pass.
		assertTrue(entries.getCount() > 0);
		for (int i = 0; i < entries.getCount(); i++) {
			// The entry's text is also the assertion message, so a failure names the entry.
			String title = (String) entries.getItemAtPosition(i);
			shadowOf(entries).performItemClick(i);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent its own click started.
			Intent intent = shadowOf(home).getNextStartedActivity();
			// resolveActivity gives null when no manifest entry matches the intent.
			assertNotNull(title, home.getPackageManager().resolveActivity(intent, 0));
			// The screen is built with the click's intent, so it receives the same extras it would
			// get when started for real.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			assertEquals(title, screen.getTitle().toString());
		}
	}
}
