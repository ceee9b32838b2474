/*
 * Binds a card item (a title, an icon button and the card background) from an EpisodeViewModel, an
 * optional parent ItemCardBinding and an ObservableInt, and sends clicks and long clicks to the
 * view model. Setting a variable, or a change in a registered observable, sets bits in
 * mDirtyFlags; executeBindings takes and clears them under the lock, computes values only for
 * overlapping masks, then writes the views. Bit 1 (view model) and bit 1024 (invalidateAll) appear
 * in every mask. The icon's colors follow the integer; the card background follows the view model,
 * parent binding or default.
 */
package com.mivorio.dev31753.app37828.databinding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev31753.app37828.ThemeColor;
import com.mivorio.dev31753.app37828.DrawableHelper;
import com.mivorio.dev31753.app37828.ColorUtils;
import com.mivorio.dev31753.app37828.EpisodeViewModel;
import com.mivorio.dev31753.app37828.ItemEvent;
import com.mivorio.dev31753.app37828.ResourceUtils;

public class ItemCardBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener, android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView iconView;
    private EpisodeViewModel viewModel;
    public final ConstraintLayout rootLayout;
    private ObservableBoolean selectedState;
    private ItemCardBinding itemBinding;
    private ObservableInt countValue;
    private long mDirtyFlags;
    public final TextView titleView;
    private ItemEvent clickEvent;
    private int sizeValue;
    private final View.OnLongClickListener longClickCallback;
    private final View.OnClickListener clickCallback;

    static {
        sIncludes = null;
        // No views are looked up by ID; all three come from layout tags.
        sViewsWithIds = null;
    }

    @Override
    protected final void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and zeroed together so a change flagged during this pass waits for
        // the next one.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        ThemeColor iconBackground = null;
        EpisodeViewModel viewModel = this.viewModel;
        ItemCardBinding parentBinding = this.itemBinding;
        int count = 0;
        ObservableInt countValue = this.countValue;
        Drawable cardBackground = null;
        EpisodeViewModel.Actions.ActionButton iconButton = null;
        ColorStateList titleColor = null;
        ThemeColor cardBackgroundColor = null;
        CharSequence title = null;
        // 1997 combines bits 1, 4, 8, the property bits 64 to 512 and 1024.
        if ((dirtyFlags & 1997) != 0) {
            // Mask 1281 is bits 1, 256 (property 3) and 1024; the icon background is entry 1 of
            // the view model's color scheme, or null without a scheme.
            if ((dirtyFlags & 1281) != 0) {
                if (viewModel != null) {
                    if (viewModel.colorScheme != null) {
                        iconBackground = viewModel.colorScheme.getColor(1);
                    }
                }
            }
            // Mask 1161 is bits 1, 8 (countValue), 128 (property 18) and 1024. Styles 2 to 4 ask
            // for button 0 and any other style for button -1; for example style 3 gives 0 and
            // style 5 gives -1. With no view model the id is 0 but no button is fetched.
            if ((dirtyFlags & 1161) != 0) {
                int symbolId;
                if (viewModel != null) {
                    int style = viewModel.itemStyle;
                    boolean iconEnabled = style >= 2 && style <= 4;
                    if (iconEnabled) {
                        symbolId = 0;
                    } else {
                        symbolId = -1;
                    }
                } else {
                    symbolId = 0;
                }
                EpisodeViewModel.Actions.ActionButton button = null;
                if (viewModel != null) {
                    button = viewModel.getActionButton(symbolId);
                }
                // The fetched button is put in icon mode 1 before it is bound.
                if (button != null) {
                    button.iconMode = 1;
                }
                iconButton = button;
            }
            // Mask 1537 is bits 1, 512 (property 51) and 1024, for the title.
            if ((dirtyFlags & 1537) != 0) {
                if (viewModel != null) {
                    title = viewModel.getTitle();
                }
            }
            // Mask 1093 is bits 1, 4 (itemBinding), 64 (property 17) and 1024; the inner mask 1089
            // drops bit 4, so a parent-binding change alone recomputes the background but not the
            // title color.
            if ((dirtyFlags & 1093) != 0) {
                if (viewModel != null) {
                    cardBackgroundColor = viewModel.getBackgroundColor();
                }
                if ((dirtyFlags & 1089) != 0) {
                    if (viewModel != null) {
                        titleColor = EpisodeViewModel.textColorsFor(cardBackgroundColor, this.titleView);
                    }
                }
            }
        }
        // With no view model cardBackground stays null and the write below clears the card
        // background. Otherwise the view model's color comes first, then a background built from
        // the parent binding, then the view model's default.
        if ((dirtyFlags & 1093) != 0 && viewModel != null) {
            if (cardBackgroundColor != null) {
                cardBackground = new ColorDrawable(cardBackgroundColor.color);
            } else {
                if (parentBinding != null) {
                    cardBackground = ResourceUtils.createBackground(this.rootLayout, parentBinding);
                } else {
                    if (this.rootLayout != null) {
                        cardBackground = ResourceUtils.createBackground(this.rootLayout, viewModel.defaultBackground);
                    }
                }
            }
        }
        if ((dirtyFlags & 1161) != 0) {
            // Without a countValue the count is 0.
            if (countValue != null) {
                count = countValue.get();
            }
            if (iconButton != null) {
                Context context = getRoot().getContext();
                // The count is used directly as the button's background color.
                iconButton.backgroundColor = count;
                // Dark icon on light backgrounds, light icon on dark ones
                int iconColor = ColorUtils.adjust(!ColorUtils.isDark(count) ? Color.BLACK : Color.WHITE);
                // The tint keeps that color with an alpha chosen by iconAlpha from the context and
                // the color itself.
                iconButton.setTint(ColorUtils.withAlpha(iconColor, ResourceUtils.iconAlpha(context, iconColor)));
            }
        }
        // bindActionButton also runs when iconButton is null.
        if ((dirtyFlags & 1161) != 0) {
            EpisodeViewModel.bindActionButton(this.iconView, iconButton);
        }
        if ((dirtyFlags & 1281) != 0) {
            // A missing icon color, or a color of 0 (fully transparent), removes the icon
            // background instead of setting a transparent drawable.
            DrawableHelper.setBackgroundCompat(this.iconView,
                    iconBackground != null && iconBackground.color != 0 ? new ColorDrawable(iconBackground.color) : null);
        }
        if ((dirtyFlags & 1024) != 0) {
            this.rootLayout.setOnClickListener(this.clickCallback);
            this.rootLayout.setOnLongClickListener(this.longClickCallback);
        }
        if ((dirtyFlags & 1093) != 0) {
            // View.setBackground exists only from API 16, so older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.rootLayout.setBackground(cardBackground);
            } else {
                this.rootLayout.setBackgroundDrawable(cardBackground);
            }
        }
        if ((dirtyFlags & 1537) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, title);
        }
        if ((dirtyFlags & 1089) != 0) {
            // A null titleColor leaves the current text color in place.
            if (this.titleView != null && titleColor != null) {
                this.titleView.setTextColor(titleColor);
            }
        }
    }

    public ItemCardBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Four observable slots, one for each case of onFieldChange.
        super(bindingComponent, root, 4);
        this.mDirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.iconView = (ImageView) bindings[1];
        this.iconView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (TextView) bindings[2];
        this.titleView.setTag(null);
        setRootTag(root);
        // The callbacks call back into _internalCallbackOnClick and _internalCallbackOnLongClick, so
        // they are made after the views are bound.
        this.longClickCallback = new android.databinding.generated.callback.OnLongClickListener(this);
        this.clickCallback = new android.databinding.generated.callback.OnClickListener(this);
        // Bit 1024 makes the first pass fill every view and attach the listeners.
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
        // Ids 30, 21, 28 and 26 set a dirty bit and go on to notify and rebind; 29 and 43 are
        // stored and return at once with no rebind; other ids return false.
        if (30 == variableId) {
            EpisodeViewModel viewModel = (EpisodeViewModel) variable;
            // Registering the view model as field 0 makes its property changes reach
            // onChangeViewModel.
            updateRegistration(0, viewModel);
            this.viewModel = viewModel;
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
        } else if (29 == variableId) {
            this.selectedState = (ObservableBoolean) variable;
            return true;
        } else if (21 == variableId) {
            ItemCardBinding itemBinding = (ItemCardBinding) variable;
            // Registers the parent binding in slot 2, so its changes reach onChangeItemBinding and
            // set bit 4, the background's bit.
            updateRegistration(2, itemBinding);
            this.itemBinding = itemBinding;
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
        } else if (28 == variableId) {
            ObservableInt countValue = (ObservableInt) variable;
            // Slot 3: each change of the integer sets bit 8 and refreshes the icon colors.
            updateRegistration(3, countValue);
            this.countValue = countValue;
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
        } else if (43 == variableId) {
            this.sizeValue = ((Integer) variable).intValue();
            return true;
        } else if (26 != variableId) {
            return false;
        } else {
            this.clickEvent = (ItemEvent) variable;
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
        }
        notifyPropertyChanged(variableId);
        super.requestRebind();
        return true;
    }

    /**
     * A click with no view model does nothing.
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
        // With no view model this gives false, so the long click is not consumed.
        return apply ? viewModel.onItemLongClick(event) : false;
    }

    protected final boolean onFieldChange(int localFieldId, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel(fieldId);
            case 1:
                return onChangeField1(fieldId);
            case 2:
                return onChangeItemBinding(fieldId);
            case 3:
                return onChangeCountValue(fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeViewModel(int fieldId) {
        // Property ids map to bits: 0 to 1, 17 to 64 (background and title color), 18 to 128
        // (icon), 3 to 256 (icon background), 51 to 512 (title); any other id returns false and
        // causes no rebind.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 17) {
            synchronized (this) {
                this.mDirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 18) {
            synchronized (this) {
                this.mDirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 3) {
            synchronized (this) {
                this.mDirtyFlags |= 256;
            }
            return true;
        } else if (fieldId != 51) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 512;
            }
            return true;
        }
    }

    private boolean onChangeField1(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemBinding(int fieldId) {
        // Only id 0 from the parent binding counts, marking bit 4.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeCountValue(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 8;
            }
            return true;
        }
        return false;
    }
}
