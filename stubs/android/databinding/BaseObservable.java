// Stand-in for the data binding runtime's android.databinding.BaseObservable: an Observable that keeps
// its property-changed callbacks and notifies them.
package android.databinding;

public class BaseObservable implements Observable {

	private static final CallbackRegistry.NotifierCallback<OnPropertyChangedCallback, Observable, Void> NOTIFIER =
			new CallbackRegistry.NotifierCallback<OnPropertyChangedCallback, Observable, Void>() {
				@Override
				public void onNotifyCallback(OnPropertyChangedCallback callback, Observable sender, int fieldId, Void unused) {
					callback.onPropertyChanged(sender, fieldId);
				}
			};

	private final CallbackRegistry<OnPropertyChangedCallback, Observable, Void> callbacks = new CallbackRegistry<>(NOTIFIER);

	@Override
	public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
		callbacks.remove(callback);
	}

	/** Tells every callback that the property fieldId changed (0: all of them). */
	public void notifyPropertyChanged(int fieldId) {
		callbacks.notifyCallbacks(this, fieldId, null);
	}
}
