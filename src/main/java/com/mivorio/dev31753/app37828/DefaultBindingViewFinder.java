/*
 * Resolves the title, icon and root views for an item binding, returning them only when the
 * binding is an ItemCardBinding. The primary and secondary lookups give null for every binding,
 * and so does every lookup for any other binding class, so callers must handle null from all five
 * methods.
 */
package com.mivorio.dev31753.app37828;

import android.databinding.ViewDataBinding;
import android.view.View;
import com.mivorio.dev31753.app37828.databinding.ItemCardBinding;

public final class DefaultBindingViewFinder implements BindingViewFinder {
    public DefaultBindingViewFinder() {
    }

    @Override
    public final View findPrimaryView(ViewDataBinding binding) {
        return null;
    }

    @Override
    public final View findSecondaryView(ViewDataBinding binding) {
        return null;
    }

    @Override
    public final View findTitleView(ViewDataBinding binding) {
        // The instanceof test also makes a null binding return null instead of failing on the
        // cast.
        return binding instanceof ItemCardBinding ? ((ItemCardBinding)binding).titleView : null;
    }

    @Override
    public final View findIconView(ViewDataBinding binding) {
        return binding instanceof ItemCardBinding ? ((ItemCardBinding)binding).iconView : null;
    }

    @Override
    public final View findRootView(ViewDataBinding binding) {
        return binding instanceof ItemCardBinding ? ((ItemCardBinding)binding).rootLayout : null;
    }
}
