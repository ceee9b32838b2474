// Stand-in for the data binding runtime's android.databinding.ObservableInt: an observable int; the
// bindings only read its value.
package android.databinding;

public class ObservableInt extends BaseObservable {

	/**
	 * Nothing sets it, so get always returns 0; the library class has a constructor and set(int).
	 */
	private int value;

	public int get() {
		return value;
	}
}
