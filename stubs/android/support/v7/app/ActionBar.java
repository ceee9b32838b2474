// Stand-in for the Android Support Library's android.support.v7.app.ActionBar, whose methods carry
// their obfuscated names: it hands each call to the activity's framework ActionBar.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** show */
	public void a() {
		bar.show();
	}

	/** setDisplayShowTitleEnabled(true) */
	public void b() {
		bar.setDisplayShowTitleEnabled(true);
	}

	/** setDisplayHomeAsUpEnabled */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** setHomeButtonEnabled */
	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	/** setDisplayShowCustomEnabled */
	public void c(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	/** setTitle */
	public void a(int resId) {
		bar.setTitle(resId);
	}
}
