package com.mivorio.dev31753.app37828;

import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * What a row binding (EpisodeItemBinding, ItemCardBinding, ListItemBinding) shows: title, subtitle,
 * date and a round mark whose colour tells the row's state. A click goes to the row's ItemEvent.
 */
public class EpisodeViewModel extends BaseObservable {

	/** A card's colours by slot: 0 its background, 1 its icon's background. */
	public interface ColorScheme {
		ThemeColor getColor(int slot);
	}

	public static class Actions {

		/** A solid round mark of one colour (the tint), on its background colour when iconMode is 1. */
		public static class ActionButton {
			/** Width and height in px; 0 keeps the view's own. */
			public int size;
			public int iconMode;
			public int backgroundColor;
			private int tint;

			public ActionButton(int tint) {
				this.tint = tint;
			}

			public void setTint(int argb) {
				tint = argb;
			}
		}
	}

	public int buttonSize;
	/** A card's style: 2 to 4 show its icon (button 0). */
	public int itemStyle;
	public ColorScheme colorScheme;
	public ThemeColor defaultBackground;

	private final CharSequence title;
	private final CharSequence subtitle;
	private final Date date;
	private final Actions.ActionButton button;

	public EpisodeViewModel(CharSequence title, CharSequence subtitle, Date date, Actions.ActionButton button) {
		this.title = title;
		this.subtitle = subtitle;
		this.date = date;
		this.button = button;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getSubtitle() {
		return subtitle;
	}

	public Date getDate() {
		return date;
	}

	/** The row's mark, in every slot (-1 the artwork, 0 a card's icon). */
	public Actions.ActionButton getActionButton(int slot) {
		return button;
	}

	/** A card's own background colour, or null for its default background. */
	public ThemeColor getBackgroundColor() {
		return colorScheme == null ? null : colorScheme.getColor(0);
	}

	public void onItemClick(View view, ItemEvent event) {
		// The position at click time; -1 while the row is being removed.
		event.listener.onItemClick(event.row.getAdapterPosition());
	}

	/** Not handled, so the row goes on to show its context menu. */
	public boolean onItemLongClick(ItemEvent event) {
		return false;
	}

	public static void bindActionButton(ImageView view, Actions.ActionButton button) {
		if (button == null) {
			view.setImageDrawable(null);
			return;
		}
		GradientDrawable mark = new GradientDrawable();
		mark.setShape(GradientDrawable.OVAL);
		mark.setColor(button.tint);
		view.setImageDrawable(mark);
		if (button.size > 0) {
			view.getLayoutParams().width = view.getLayoutParams().height = button.size;
			view.requestLayout();
		}
		// Set on every bind, null included, so a recycled view does not keep an earlier row's
		// background.
		DrawableHelper.setBackgroundCompat(view, button.iconMode == 1 ? new ColorDrawable(button.backgroundColor) : null);
	}

	/** Text colours that read on the background: the view's own with none, else white or black. */
	public static ColorStateList textColorsFor(ThemeColor background, TextView view) {
		if (background == null)
			return view.getTextColors();
		return ColorStateList.valueOf(ColorUtils.isDark(background.color) ? Color.WHITE : Color.BLACK);
	}
}
