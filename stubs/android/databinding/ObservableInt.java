// Stand-in for the data binding runtime's android.databinding.ObservableInt: an int that notifies its
// callbacks when it changes.
package android.databinding;

public class ObservableInt extends BaseObservable {

	/** The value (mValue). */
	public int a;

	public ObservableInt() {
	}

	public ObservableInt(int value) {
		a = value;
	}

	/** Sets the value and notifies the callbacks when it changed. */
	public void set(int value) {
		if (value != a) {
			a = value;
			a(0);
		}
	}
}
