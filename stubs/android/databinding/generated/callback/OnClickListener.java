// Stand-in for the OnClickListener callback adapter that the data binding compiler generates
// (android.databinding.generated.callback): hands each click to the binding.
package android.databinding.generated.callback;

import android.view.View;

public final class OnClickListener implements View.OnClickListener {

	/** The binding side of the adapter. */
	public interface Listener {
		/**
		 * Gets no source id, unlike the generated adapter.
		 */
		void _internalCallbackOnClick(View view);
	}

	private final Listener listener;

	public OnClickListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		listener._internalCallbackOnClick(view);
	}
}
