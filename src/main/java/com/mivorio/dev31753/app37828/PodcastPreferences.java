/*
 * Hosts the podcast settings screen. It places PodcastPreferencesFragment in the layout, makes the
 * layout's toolbar an up-enabled app bar and reports lifecycle steps to Analytics and
 * AppLifecycle. getDefaultPlayMode reads the play mode that the fragment's list preference stores.
 */
package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Reads the "DEFAULT_PLAY_MODE" key and returns STREAM when it is unset; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlayerType name, so the list's entry
	 * values must match those names.
	 */
	public static PlayerType getDefaultPlayMode(Context context)
	{
		PlayerType result = PlayerType.STREAM;

		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(context);

		if(pref != null)
		{
			String storedMode = pref.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			result = PlayerType.valueOf(storedMode);
		}

		return result;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Analytics.activityCreated(this);

		setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

		// Use the layout's toolbar as the app bar
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow finishes this screen and returns to whichever activity started it, rather
		// than navigating to a declared parent.
		if(id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStarted(this, "Podcast Settings");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLifecycle.onActivityStopped(this);
		Analytics.activityStopped(this);
	}

}
