// Stand-in for the data binding runtime's generated OnLongClickListener callback adapter under its
// obfuscated name android.databinding.b.a.b: hands each long click to the binding.
package android.databinding.b.a;

import android.view.View;

public final class b implements View.OnLongClickListener {

	/** The binding side of the adapter. */
	public interface a {
		boolean a();
	}

	private final a listener;

	public b(a listener) {
		this.listener = listener;
	}

	@Override
	public boolean onLongClick(View view) {
		return listener.a();
	}
}
