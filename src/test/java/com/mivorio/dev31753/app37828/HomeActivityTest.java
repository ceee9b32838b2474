package com.mivorio.dev31753.app37828;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: its list names the screens, and a tap on one opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void opensTheTappedScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.getListView();
		String title = home.getString(R.string.Rss39295_activity_title);
		int position = 0;
		while (!title.equals(list.getAdapter().getItem(position)))
			position++;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		Intent intent = shadowOf(home).getNextStartedActivity();
		Rss39295 screen = Robolectric.buildActivity(Rss39295.class, intent).setup().get();
		assertEquals(title, screen.getTitle().toString());
	}
}
