package com.mivorio.dev31753.app37828;

import android.support.v7.widget.RecyclerView;

/**
 * What a row's click hands on: the row, whose position is read at click time, and the listener.
 */
public final class ItemEvent {

	/**
	 * The holder, not a position, so a rebound row reports where it is now.
	 */
	final RecyclerView.ViewHolder row;
	final EpisodeListAdapter.ItemClickListener listener;

	public ItemEvent(RecyclerView.ViewHolder row, EpisodeListAdapter.ItemClickListener listener) {
		this.row = row;
		this.listener = listener;
	}
}
