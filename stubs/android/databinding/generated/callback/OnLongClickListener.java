// Stand-in for the OnLongClickListener callback adapter that the data binding compiler generates
// (android.databinding.generated.callback): hands each long click to the binding.
package android.databinding.generated.callback;

import android.view.View;

public final class OnLongClickListener implements View.OnLongClickListener {

	/** The binding side of the adapter. */
	public interface Listener {
		/**
		 * Gets neither a source id nor the view, unlike the generated adapter.
		 */
		boolean _internalCallbackOnLongClick();
	}

	private final Listener listener;

	public OnLongClickListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onLongClick(View view) {
		return listener._internalCallbackOnLongClick();
	}
}
