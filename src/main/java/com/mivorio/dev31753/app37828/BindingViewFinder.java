package com.mivorio.dev31753.app37828;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Finds the views of a row binding that a list animates or themes; null where the binding has none.
 */
public interface BindingViewFinder {

	View findPrimaryView(ViewDataBinding binding);

	View findSecondaryView(ViewDataBinding binding);

	View findTitleView(ViewDataBinding binding);

	View findIconView(ViewDataBinding binding);

	View findRootView(ViewDataBinding binding);
}
