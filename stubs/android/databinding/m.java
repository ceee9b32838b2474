// Stand-in for the data binding runtime's android.databinding.ViewStubProxy under its obfuscated name
// android.databinding.m: watches a ViewStub of a binding and rebinds the binding once the stub is inflated.
package android.databinding;

import android.view.View;
import android.view.ViewStub;

public class m {

	/** The binding of the inflated layout (mViewDataBinding); the stubs' layouts have none, so it stays null. */
	public ViewDataBinding b;

	/** The binding that holds the stub (mContainingBinding). */
	public ViewDataBinding e;

	public m(ViewStub viewStub) {
		viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
			@Override
			public void onInflate(ViewStub stub, View inflated) {
				e.d();
			}
		});
	}
}
