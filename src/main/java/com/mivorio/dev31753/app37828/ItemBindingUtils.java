package com.mivorio.dev31753.app37828;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * The RSS list's BindingViewFinder: the item cards' views as DefaultBindingViewFinder finds them.
 */
public final class ItemBindingUtils implements BindingViewFinder {
	private final BindingViewFinder finder = new DefaultBindingViewFinder();

	@Override
	public View findPrimaryView(ViewDataBinding binding) {
		return finder.findPrimaryView(binding);
	}

	@Override
	public View findSecondaryView(ViewDataBinding binding) {
		return finder.findSecondaryView(binding);
	}

	@Override
	public View findFieldFView(ViewDataBinding binding) {
		return finder.findFieldFView(binding);
	}

	@Override
	public View findFieldDView(ViewDataBinding binding) {
		return finder.findFieldDView(binding);
	}

	@Override
	public View findFieldEView(ViewDataBinding binding) {
		return finder.findFieldEView(binding);
	}
}
