package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The episode page after the process was restarted: the manager's slot is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		PodcastDriver.reset();
	}

	@Test
	public void anEmptySlotReloadsTheSavedPlaylist() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = "Podcast5530/podcast_playlist";
		Playlist saved = builder.withResources(app, R.array.Podcast5530_track_files, R.array.Podcast5530_track_titles,
				R.array.Podcast5530_track_descriptions, R.array.Podcast5530_track_types).build();
		new Playlist.PlaylistLoader(saved).save(app, "Podcast5530_playlist.json");
		// Emptying the manager's slot is what a restarted process looks like, so the page has to
		// read its playlist back from the file saved above.
		Podcast5530_PlaylistManager.setCurrentPlaylist(null);

		Podcast5530_Episode page = Robolectric.buildActivity(Podcast5530_Episode.class,
				new Intent(app, Podcast5530_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
		TextView title = page.findViewById(R.id.episode_title);
		// The title fills in only after that reload, so the assert waits for non-empty text first.
		Host.idleUntil(() -> title.getText().length() > 0, 10000);
		assertEquals(saved.getItem(1).title, title.getText().toString());
	}
}
