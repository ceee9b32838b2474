package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev31753.app37828.databinding.EpisodeItemBinding;

/**
 * A podcast screen's episode list: one row per playlist item (the screen's row layout, bound with
 * EpisodeItemBinding) with its title, date and its play or cache state. A tap hands the row's index
 * to the click listener; a long press builds the row's context menu through the menu listener.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	/**
	 * The mark's colour by CacheItem.CacheState (in its order; READY, nothing under way, as NONE),
	 * then by AudioService.PlayerState.
	 */
	private static final int[] STATE_COLORS = {0xFFBDBDBD, 0xFFFFC107, 0xFFFF9800, 0xFF1E88E5, 0xFFBDBDBD,
			0xFF757575, 0xFFE53935, 0xFF43A047, 0xFF8E24AA, 0xFF757575, 0xFF00897B};
	/**
	 * By AudioService.PlayerState ordinal, like R.array.player_states; a state added there needs a
	 * colour here.
	 */
	private static final int[] PLAYER_COLORS = {0xFF43A047, 0xFFFFC107, 0xFF8E24AA, 0xFF757575};

	static final class RowHolder extends RecyclerView.ViewHolder {
		final EpisodeItemBinding binding;

		RowHolder(EpisodeItemBinding binding) {
			super(binding.rootLayout);
			this.binding = binding;
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheSnapshot cache;

	public EpisodeListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, CacheSnapshot cache, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The cache whose states the rows show; null shows none. */
	public void setCacheService(CacheSnapshot cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder row = new RowHolder(new EpisodeItemBinding(null,
				LayoutInflater.from(context).inflate(rowLayout, parent, false)));
		row.binding.setVariable(26, new ItemEvent(row, clickListener));
		row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The position at press time, so a row that has moved gives its current index; it
				// is -1 (RecyclerView.NO_POSITION) while the row is being removed.
				menuListener.onCreateItemContextMenu(menu, row.getAdapterPosition());
			}
		});
		return row;
	}

	@Override
	public void onBindViewHolder(RowHolder row, int position) {
		AudioItem item = playlist.getItem(position);
		Resources res = context.getResources();
		// With no cache, every row shows NONE.
		CacheItem.CacheState cached = (cache == null) ? CacheItem.CacheState.NONE : cache.getState(item.uri);
		CharSequence state = res.getStringArray(R.array.episode_states)[cached.ordinal()];
		int color = STATE_COLORS[cached.ordinal()];
		// The current track shows the player's state, which the screens copy into the playlist.
		if (playlist.isCurrent(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
			state = res.getStringArray(R.array.player_states)[playlist.playerState.ordinal()];
			color = PLAYER_COLORS[playlist.playerState.ordinal()];
		}
		// The date falls back to the year; the row gets a null date when neither one parses.
		row.binding.setVariable(30, new EpisodeViewModel(item.title, state,
				DateParser.parse((item.date != null) ? item.date : item.year), new EpisodeViewModel.Actions.ActionButton(color)));
	}
}
