/*
 * Binds one episode row (title, subtitle, relative date and an action-button artwork) from an
 * EpisodeViewModel, and routes clicks and long clicks on the row to that view model. setVariable
 * and onChangeViewModel record what changed as bits in mDirtyFlags; executeBindings takes and
 * clears those bits under the lock, then recomputes and writes only the views whose mask overlaps
 * them. Bit 1 (view model set or changed as a whole) and bit 1024 (invalidateAll) are in every
 * mask, so either refreshes every view. The click handlers read viewModel and clickEvent at click
 * time.
 */
package com.mivorio.dev31753.app37828.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev31753.app37828.R;
import com.mivorio.dev31753.app37828.DateParser;
import com.mivorio.dev31753.app37828.EpisodeViewModel;
import com.mivorio.dev31753.app37828.ItemEvent;

import java.util.Date;

public final class EpisodeItemBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView artworkView;
    private EpisodeViewModel viewModel;
    public final Guideline guideline;
    private EpisodeItemBinding itemBinding;
    public final ConstraintLayout rootLayout;
    private int selectedIndex;
    private long mDirtyFlags;
    public final TextView subtitleView;
    public final TextView dateView;
    private ItemEvent clickEvent;
    public final TextView titleView;
    private final View.OnLongClickListener longClickCallback;
    private final View.OnClickListener clickCallback;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the guideline is looked up by ID; the other five views sit in slots 0 to 4 and are
        // found by their layout tags.
        sViewsWithIds.put(R.id.guideline, 5);
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing the flags together under the lock keeps a change flagged during the
        // rebind for the next pass instead of losing it.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        CharSequence formattedDate = null;
        EpisodeViewModel viewModel = this.viewModel;
        EpisodeViewModel.Actions.ActionButton iconButton = null;
        CharSequence formattedSubtitle = null;
        int dateVisibility = 0;
        CharSequence formattedTitle = null;
        int subtitleVisibility = 0;
        // 2033 is the union of bit 1, the property bits 16 to 512 and bit 1024, so when only other
        // bits are set, such as 8 from clickEvent, no view is recomputed or written.
        if ((dirtyFlags & 2033) != 0) {
            // Mask 1537 is bits 1, 512 (property 44) and 1024. The date is formatted relative to
            // the current time when the rebind runs, and stays null when the view model or its
            // date is null.
            if ((dirtyFlags & 1537) != 0) {
                if (viewModel != null) {
                    Date date = viewModel.getDate();
                    if (date != null) {
                        formattedDate = DateParser.formatRelative(date, new Date());
                    }
                }
            }
            // Mask 1089 is bits 1, 64 (property 23) and 1024. A null subtitle or one whose text is
            // empty counts as absent; for example a subtitle of "" hides the view.
            if ((dirtyFlags & 1089) != 0) {
                boolean subtitleExist;
                if (viewModel != null) {
                    CharSequence subtitleText = viewModel.getSubtitle();
                    subtitleExist = (subtitleText != null && !"".equals(subtitleText.toString())) ? true : false;
                } else {
                    subtitleExist = false;
                }
                // The 16384 and 8192 bits only record which branch was taken; no mask below reads
                // them.
                if ((dirtyFlags & 1089) != 0) {
                    if (subtitleExist) {
                        dirtyFlags |= 16384;
                    } else {
                        dirtyFlags |= 8192;
                    }
                }
                if (subtitleExist) {
                    subtitleVisibility = View.VISIBLE;
                } else {
                    // A hidden subtitle also takes up no space.
                    subtitleVisibility = View.GONE;
                }
            }
            // Mask 1281 is bits 1, 256 (property 24) and 1024; the date view shows only when the
            // view model and its date are both non-null.
            if ((dirtyFlags & 1281) != 0) {
                boolean dateExist;
                if (viewModel != null) {
                    if (viewModel.getDate() != null) {
                        dateExist = true;
                    } else {
                        dateExist = false;
                    }
                } else {
                    dateExist = false;
                }
                if ((dirtyFlags & 1281) != 0) {
                    if (dateExist) {
                        dirtyFlags |= 4096;
                    } else {
                        dirtyFlags |= 2048;
                    }
                }
                if (dateExist) {
                    dateVisibility = View.VISIBLE;
                } else {
                    dateVisibility = View.GONE;
                }
            }
            // Mask 1057 is bits 1, 32 (property 51) and 1024, for the title.
            if ((dirtyFlags & 1057) != 0) {
                if (viewModel != null) {
                    formattedTitle = viewModel.getTitle();
                }
            }
            // Mask 1153 is bits 1, 128 (property 22) and 1024, for the subtitle text, which is set
            // apart from its visibility.
            if ((dirtyFlags & 1153) != 0) {
                if (viewModel != null) {
                    formattedSubtitle = viewModel.getSubtitle();
                }
            }
            // Mask 1041 is bits 1, 16 (property 45) and 1024. The button for id -1 gets the view
            // model's buttonSize; with no view model, null is passed on to bindActionButton.
            if ((dirtyFlags & 1041) != 0) {
                int size = 0;
                if (viewModel != null) {
                    size = viewModel.buttonSize;
                    iconButton = viewModel.getActionButton(-1);
                }
                if (iconButton != null) {
                    iconButton.size = size;
                }
            }
        }
        // Views are written only after every value is computed, each under the same mask that
        // guarded its value, so an unchanged property leaves its view untouched.
        if ((dirtyFlags & 1281) != 0) {
            this.dateView.setVisibility(dateVisibility);
        }
        if ((dirtyFlags & 1537) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.dateView, formattedDate);
        }
        if ((dirtyFlags & 1089) != 0) {
            this.subtitleView.setVisibility(subtitleVisibility);
        }
        if ((dirtyFlags & 1153) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, formattedSubtitle);
        }
        if ((dirtyFlags & 1041) != 0) {
            EpisodeViewModel.bindActionButton(this.artworkView, iconButton);
        }
        // The listeners are fixed objects, so they are attached only on a full invalidate.
        if ((dirtyFlags & 1024) != 0) {
            this.rootLayout.setOnClickListener(this.clickCallback);
            this.rootLayout.setOnLongClickListener(this.longClickCallback);
        }
        if ((dirtyFlags & 1057) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, formattedTitle);
        }
    }

    private boolean onChangeViewModel(int fieldId) {
        // Each property id maps to its own dirty bit, and id 0 marks the whole view model with bit
        // 1. Returning true tells the base class the change was handled so it schedules a rebind;
        // unknown ids return false.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 45) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return true;
        } else if (fieldId == 51) {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
            return true;
        } else if (fieldId == 23) {
            synchronized (this) {
                this.mDirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 22) {
            synchronized (this) {
                this.mDirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 24) {
            synchronized (this) {
                this.mDirtyFlags |= 256;
            }
            return true;
        } else if (fieldId != 44) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 512;
            }
            return true;
        }
    }

    private boolean onChangeField1(int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    public EpisodeItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots, handled by onChangeViewModel (slot 0) and onChangeField1 (slot 1)
        // in onFieldChange.
        super(bindingComponent, root, 2);
        this.mDirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[5];
        this.dateView = (TextView) bindings[4];
        this.dateView.setTag(null);
        this.subtitleView = (TextView) bindings[3];
        this.subtitleView.setTag(null);
        this.artworkView = (ImageView) bindings[1];
        this.artworkView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (TextView) bindings[2];
        this.titleView.setTag(null);
        setRootTag(root);
        this.longClickCallback = new android.databinding.generated.callback.OnLongClickListener(this);
        this.clickCallback = new android.databinding.generated.callback.OnClickListener(this);
        // Sets bit 1024 so the first executeBindings fills every view and attaches the listeners.
        invalidateAll();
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
            this.mDirtyFlags = 1024;
        }
        requestRebind();
    }

    public final boolean setVariable(int variableId, Object variable) {
        // Ids 30 and 26 set a dirty bit and fall through to notify and rebind; ids 21 and 43 are
        // only stored and return at once; any other id returns false.
        if (30 == variableId) {
            EpisodeViewModel viewModel = (EpisodeViewModel) variable;
            // Registering the view model as field 0 forwards its property changes to
            // onChangeViewModel.
            updateRegistration(0, viewModel);
            this.viewModel = viewModel;
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
        } else if (21 == variableId) {
            this.itemBinding = (EpisodeItemBinding) variable;
            return true;
        } else if (43 == variableId) {
            this.selectedIndex = ((Integer) variable).intValue();
            return true;
        } else if (26 != variableId) {
            return false;
        } else {
            this.clickEvent = (ItemEvent) variable;
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
        }
        notifyPropertyChanged(variableId);
        super.requestRebind();
        return true;
    }

    /**
     * Runs on a row click; with no view model the click is ignored.
     */
    public final void _internalCallbackOnClick(View view) {
        EpisodeViewModel viewModel = this.viewModel;
        ItemEvent event = this.clickEvent;
        boolean apply = viewModel != null;
        if (apply) {
            viewModel.onItemClick(view, event);
        }
    }

    public final boolean _internalCallbackOnLongClick() {
        EpisodeViewModel viewModel = this.viewModel;
        ItemEvent event = this.clickEvent;
        boolean apply = viewModel != null;
        // Returns the view model's answer, or false when there is none, so the long click is then
        // not reported as consumed.
        return apply ? viewModel.onItemLongClick(event) : false;
    }

    protected final boolean onFieldChange(int localFieldId, int fieldId) {
        // Dispatches by registration slot: 0 is the view model, 1 goes to onChangeField1, and
        // other slots report no change.
        switch (localFieldId) {
            case 0:
                return onChangeViewModel(fieldId);
            case 1:
                return onChangeField1(fieldId);
            default:
                return false;
        }
    }
}
