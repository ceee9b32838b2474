package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivorio.dev31753.app37828.databinding.ItemCardBinding;

/**
 * A feed's items as cards (item_card, bound with ItemCardBinding): the item's title and its thumb
 * image, cut to the aspect ("w:h"). A tap opens the item, a long press shares it, each with the
 * cursor moved to the card's row. The views are found through the activity's BindingViewFinder.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.CardHolder> implements EpisodeListAdapter.ItemClickListener {

	/**
	 * Keeps the binding for rebinding and the image for resizing and loading.
	 */
	static final class CardHolder extends RecyclerView.ViewHolder {
		final ItemCardBinding binding;
		final ImageView image;

		CardHolder(ItemCardBinding binding, View root, ImageView image) {
			super(root);
			this.binding = binding;
			this.image = image;
		}
	}

	/** A card's model: a long press shares the card's item. */
	private final class CardModel extends EpisodeViewModel {
		CardModel(CharSequence title) {
			super(title, null, null, null);
		}

		@Override
		public boolean onItemLongClick(ItemEvent event) {
			// The position is read at press time, so a recycled card shares the row it shows now.
			int position = event.row.getAdapterPosition();
			// The adapter's own cursor is moved, not a copy; later binds move it again.
			cursor.moveToPosition(position);
			shareListener.shareItem(cursor, position);
			return true;
		}
	}

	private final Context context;
	private final ItemOpenListener openListener;
	private final ItemShareListener shareListener;
	private final BindingViewFinder finder;
	private final float aspect;
	private final ImageLoader imageLoader = ImageLoader.create();
	private Cursor cursor;

	public ItemAdapter(Context context, ItemOpenListener openListener, ItemShareListener shareListener,
			boolean mediaSupported, String aspect) {
		this.context = context;
		this.openListener = openListener;
		this.shareListener = shareListener;
		// The context must be a MivorioRecyclerActivity; any other context throws
		// ClassCastException.
		this.finder = ((MivorioRecyclerActivity) context).getItemBindingUtils();
		String[] sides = aspect.split(":");
		// Height per width: "16:9" gives 9 / 16 = 0.5625. A value without ':' or with non-numbers
		// throws.
		this.aspect = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
	}

	/** Shows the rows of cursor (none for null). */
	public void swapCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null cursor shows no cards.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public void onItemClick(int position) {
		// Moved first, since onBindViewHolder may have left the cursor at any row.
		cursor.moveToPosition(position);
		openListener.openItem(cursor, position);
	}

	@Override
	public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemCardBinding binding = new ItemCardBinding(null,
				LayoutInflater.from(context).inflate(R.layout.item_card, parent, false));
		final ImageView image = (ImageView) finder.findIconView(binding);
		// the image keeps the aspect at whatever width the card gets
		image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// E.g. a 320 px wide card at 0.5625 gets a 180 px image.
				int height = (int) ((r - l) * aspect);
				// Zero width (not yet laid out) is skipped. The height check ends the loop,
				// because the new layout calls this listener again.
				if (r > l && image.getLayoutParams().height != height) {
					image.getLayoutParams().height = height;
					// requestLayout during a layout pass may be dropped, so it is posted to run
					// after the pass.
					image.post(new Runnable() {
						@Override
						public void run() {
							image.requestLayout();
						}
					});
				}
			}
		});
		CardHolder card = new CardHolder(binding, finder.findRootView(binding), image);
		binding.setVariable(26, new ItemEvent(card, this));
		return card;
	}

	@Override
	public void onBindViewHolder(CardHolder card, int position) {
		cursor.moveToPosition(position);
		card.binding.setVariable(30, new CardModel(cursor.getString(cursor.getColumnIndexOrThrow("title"))));
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
		String url = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
		// the tag tells the callbacks which URL this card waits for
		card.image.setTag(url == null ? "" : url);
		if (url == null || url.equals("")) {
			return;
		}
		Bitmap bitmap;
		// A cached null counts as a miss and is loaded again.
		if (imageLoader.cache.contains(url) && (bitmap = imageLoader.cache.get(url)) != null) {
			new ImageTarget(card.image, url).onImageLoaded(new BitmapDrawable(context.getResources(), bitmap));
			return;
		}
		ImageLoader.ImageRequest request = imageLoader.new ImageRequest();
		request.url = url;
		request.callback = new ImageTarget(card.image, url);
		// Queued before the worker starts, so the worker finds the request.
		imageLoader.pendingRequests.add(request);
		// a thread starts once: a finished worker is replaced, a running one takes the request
		if (imageLoader.worker.getState() == Thread.State.NEW) {
			imageLoader.worker.start();
		} else if (imageLoader.worker.getState() == Thread.State.TERMINATED) {
			imageLoader.worker = new Thread(imageLoader.workerTask);
			imageLoader.worker.start();
		}
	}
}
