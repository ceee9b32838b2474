// Stand-in for the data binding runtime's android.databinding.ViewStubProxy: watches a ViewStub of a
// binding and rebinds the binding once the stub is inflated.
package android.databinding;

import android.view.View;
import android.view.ViewStub;

public class ViewStubProxy {

	/** The binding of the inflated layout; the stubs' layouts have none, so it stays null. */
	private ViewDataBinding viewDataBinding;

	/** The binding that holds the stub. */
	private ViewDataBinding containingBinding;

	public ViewStubProxy(ViewStub viewStub) {
		viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
			@Override
			public void onInflate(ViewStub stub, View inflated) {
				containingBinding.invalidateAll();
			}
		});
	}

	public void setContainingBinding(ViewDataBinding containingBinding) {
		this.containingBinding = containingBinding;
	}

	public ViewDataBinding getBinding() {
		return viewDataBinding;
	}
}
