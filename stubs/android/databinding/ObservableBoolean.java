// Stand-in for the data binding runtime's android.databinding.ObservableBoolean: a boolean that notifies
// its callbacks when it changes.
package android.databinding;

public class ObservableBoolean extends BaseObservable {

	/** The value (mValue). */
	public boolean a;

	public ObservableBoolean() {
	}

	public ObservableBoolean(boolean value) {
		a = value;
	}

	/** Sets the value and notifies the callbacks when it changed. */
	public void set(boolean value) {
		if (value != a) {
			a = value;
			a(0);
		}
	}
}
