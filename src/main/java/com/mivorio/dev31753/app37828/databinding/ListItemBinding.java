/*
 * Binds a row layout whose only view is a root LinearLayout, accepting nine variable ids and up to
 * five observable slots. setVariable only stores each value and reports whether the id is known;
 * it sets no dirty bits and requests no rebind. A change in a registered observable sets one bit
 * per slot, but executeBindings only clears the flags and writes nothing to the view.
 */
package com.mivorio.dev31753.app37828.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev31753.app37828.EpisodeViewModel;
import com.mivorio.dev31753.app37828.ItemEvent;

public final class ListItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private EpisodeViewModel viewModel;
    public final LinearLayout rootLayout;
    private ObservableBoolean enabledState;
    private ViewDataBinding childBinding;
    private ObservableInt progressValue;
    private ObservableInt positionValue;
    private String label;
    private int textColor;
    private int padding;
    private ItemEvent clickEvent;
    private long mDirtyFlags;

    public ListItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Five observable fields can be registered, matching onChangeField0 to
        // onChangeField4.
        super(bindingComponent, root, 5);
        // All bits are set until invalidateAll replaces them with 512.
        this.mDirtyFlags = -1;
        // One view, the root, found by its layout tag.
        Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Each onChangeFieldN marks bit 1 << N, here 1 for slot 0, and only for field id 0; any other
     * id returns false and triggers no rebind.
     */
    private boolean onChangeField0(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeField1(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeField2(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeField3(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeField4(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 16L;
            }
            return true;
        }
        return false;
    }

    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public final void invalidateAll() {
        synchronized (this) {
            // 512 lies above the five slot bits 1 to 16.
            this.mDirtyFlags = 512;
        }
        requestRebind();
    }

    public final boolean setVariable(int variableId, Object variable) {
        // Every known id, the observable ones included, is stored as given with no registration,
        // so changes inside observables passed here are not watched through this method.
        if (30 == variableId) {
            this.viewModel = (EpisodeViewModel) variable;
        } else if (29 == variableId) {
            this.enabledState = (ObservableBoolean) variable;
        } else if (21 == variableId) {
            this.childBinding = (ViewDataBinding) variable;
        } else if (28 == variableId) {
            this.progressValue = (ObservableInt) variable;
        } else if (53 == variableId) {
            this.positionValue = (ObservableInt) variable;
        } else if (55 == variableId) {
            this.label = (String) variable;
        } else if (52 == variableId) {
            // Unboxing a null Integer here throws NullPointerException.
            this.textColor = ((Integer) variable).intValue();
        } else if (43 == variableId) {
            this.padding = ((Integer) variable).intValue();
        } else if (26 != variableId) {
            // Unknown ids return false so the caller can tell the variable was not taken.
            return false;
        } else {
            this.clickEvent = (ItemEvent) variable;
        }
        return true;
    }

    /**
     * Slots 0 to 4 each go to the matching onChangeFieldN; higher slots report no change.
     */
    protected final boolean onFieldChange(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeField0(fieldId);
            case 1:
                return onChangeField1(fieldId);
            case 2:
                return onChangeField2(fieldId);
            case 3:
                return onChangeField3(fieldId);
            case 4:
                return onChangeField4(fieldId);
            default:
                return false;
        }
    }

    protected final void executeBindings() {
        synchronized (this) {
            // Zeroing the flags makes hasPendingBindings false after each pass.
            this.mDirtyFlags = 0;
        }
    }
}
