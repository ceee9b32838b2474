package com.mivorio.dev31753.app37828;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.mivorio.dev31753.app37828.databinding.AltPlayerBinding;
import com.mivorio.dev31753.app37828.databinding.PlayerBinding;

/**
 * The base of the app's screens. onCreate sets the screen's layout (its setContentView() hook) in
 * the player frame, sets up the toolbar, and schedules onDelayedAdLoad(). A screen that is a
 * View.OnClickListener (a podcast screen) gets the frame's player controls, wired to its onClick.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Each id must exist once music_controls is inflated, or setOnClickListener is called on null.
	 */
	private static final int[] PLAYER_CONTROLS = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
			R.id.indicator_shuffle, R.id.indicator_repeat};

	/** Whether Up can reach a parent screen: the style is "material" and a parent class exists. */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			// The literal comes first, so a null style gives false instead of an exception.
			return "material".equals(style) && parentOf(activity) != null;
		}
	}

	private Toolbar toolbar;

	/** Sets the screen's layout with setContentView(int); the first thing onCreate does after super. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen always shows Up. */
	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** The class names of the screens Up leads to, the first that exists taken. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** Whether the status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The toolbar's background and text colours, -1 for none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called once after onCreate, when the screen's ads may load. */
	public void onDelayedAdLoad() {
	}

	private static Class<?> parentOf(MivorioActivity activity) {
		// Order matters: the first name that loads wins, and if none loads the result is null.
		for (String name : activity.getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// the next one, if any
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// RSSActivityBase sends its detail screen a theme; the others take the screens' theme.
		setTheme(getIntent().getIntExtra("ThemeResourceId", R.style.ScreenTheme));
		super.onCreate(savedInstanceState);
		Analytics.activityCreated(this);
		// This comes before the toolbar setup because the app_bar stub and the toolbar live in the
		// layout set here.
		setContentView();
		if (isToolbarEnabled()) {
			((ViewStub) findViewById(R.id.app_bar)).inflate();
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// Not null, because setSupportActionBar has just installed the toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// -1 when there is no toolbar or its background is not a plain colour.
		int background = (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
				? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
		if (getHandleCustomWindowColor() && background != -1)
			getWindow().setStatusBarColor(background);
		// The text colour is always -1 here; subclasses get only the background.
		onToolbarSwatchReady(background, -1);
		// Posted, so it runs on the main thread after onCreate has returned, when a subclass's own
		// setup is done.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the layout inside the player frame: layout/player, whose player controls are shown and
	 * wired to the screen, when the screen is a View.OnClickListener, else layout/alt_player.
	 */
	@Override
	public void setContentView(int layoutResID) {
		boolean player = this instanceof View.OnClickListener;
		View frame = getLayoutInflater().inflate(player ? R.layout.player : R.layout.alt_player, null);
		// The binding maps the frame and rebinds it when a stub is inflated.
		if (player)
			new PlayerBinding(null, frame);
		else
			new AltPlayerBinding(null, frame);
		// The screen's layout goes into player_content before the frame becomes the content view.
		getLayoutInflater().inflate(layoutResID, (ViewGroup) frame.findViewById(R.id.player_content));
		super.setContentView(frame);
		if (player) {
			((ViewStub) findViewById(R.id.music_controls)).inflate();
			for (int id : PLAYER_CONTROLS)
				findViewById(id).setOnClickListener((View.OnClickListener) this);
		}
	}

	public void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	public void setToolbarTitle(String title) {
		// Sets the activity title too, so the title is kept even without a toolbar.
		setTitle(title);
		if (toolbar != null)
			toolbar.setTitle(title);
	}

	/** The screens' menu is inflated; show says whether to show it. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return show;
	}

	/** Up: back to the parent screen when one is reachable; either way this screen closes. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		// isParentReachable is asked first: a screen that says no gets no parent, even when one
		// exists.
		Class<?> parent = isParentReachable() ? parentOf(this) : null;
		if (parent != null)
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Closes even when no parent was found, so Up then acts like Back.
		finish();
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStarted(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStopped(this);
	}
}
