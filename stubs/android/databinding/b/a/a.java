// Stand-in for the data binding runtime's generated OnClickListener callback adapter under its obfuscated
// name android.databinding.b.a.a: hands each click to the binding.
package android.databinding.b.a;

import android.view.View;

public final class a implements View.OnClickListener {

	/** The binding side of the adapter. */
	public interface a_2 {
		void a(View view);
	}

	private final a_2 listener;

	public a(a_2 listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		listener.a(view);
	}
}
