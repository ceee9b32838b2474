package com.mivorio.dev31753.app37828;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: the default play mode shown, chosen from its list, read back by the screens; Up closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void choosesDefaultPlayModeAndClosesOnUp() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences activity = controller.get();
		View content = activity.findViewById(R.id.podcast_pref_content);
		// Before any choice, exactly one view shows "Stream".
		assertEquals(1, find(content, "Stream").size());

		((View) find(content, "Default play mode").get(0).getParent()).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Position 1 is Download, as the next two asserts show. Both the shown summary and the
		// stored setting must change.
		dialog.getListView().performItemClick(null, 1, 1);

		assertEquals(1, find(content, "Download").size());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// This ends the activity's lifecycle so that it does not outlive the test.
		controller.pause().stop().destroy();
	}

	private static ArrayList<View> find(View root, String text) {
		ArrayList<View> views = new ArrayList<>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views;
	}
}
