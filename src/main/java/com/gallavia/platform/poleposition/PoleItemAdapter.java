/*
 * Feeds the pole list into a RecyclerView. It keeps the list passed in rather than a copy, so the
 * list's owner changes it and then notifies this adapter. Every create and bind call goes first to
 * PaginatedListAdapterHelper. Only when the helper declines does the adapter build or bind a
 * PoleItem row. Row types come from each item's getType.
 */
package com.gallavia.platform.poleposition;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;

import java.util.ArrayList;

public class PoleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// /////////////////////
	// CONSTANTS
	// /////////////////////

	public static final String TAG = PoleItemAdapter.class.getName();

	// /////////////////////
	// VARIABLES
	// /////////////////////

	Context mContext;
	private ArrayList<PaginatedListItem> mItems;
	private OnListItemClickListener mItemClickListener;

	// /////////////////////
	// CONSTRUCTORS
	// /////////////////////

	public PoleItemAdapter(Context context, ArrayList<PaginatedListItem> items, OnListItemClickListener itemClickListener) {
		mContext = context;
		mItems = items;
		mItemClickListener = itemClickListener;
	}

	// /////////////////////
	// RECYCLERVIEW
	// /////////////////////

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// A null result means the helper does not handle this type, which leaves the choice to the
		// checks below.
		RecyclerView.ViewHolder holder = PaginatedListAdapterHelper.onCreateViewHolder(parent, viewType);

		if (holder == null) {
			if (viewType == R.id.id_paginatedlist_item_user) {
				holder = PoleItem.createViewHolder(parent);
			} else {
				Log.e(TAG, "Unknown list type : " + viewType);
				// An unknown type is only logged and leaves the holder null.
				holder = null;
			}
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A false result means the helper did not bind this item. Only PoleItem entries are bound
		// here; any other item the helper declines stays unbound.
		if (!PaginatedListAdapterHelper.onBindViewHolder(holder, mItems.get(position), mItemClickListener)) {
			if (mItems.get(position) instanceof PoleItem) {
				PoleItem poleItem = (PoleItem) mItems.get(position);
				if (poleItem != null) {
					// This cast holds only because the id_paginatedlist_item_user type produced a
					// PoleItemViewHolder, so every PoleItem must report that type from getType.
					PoleItem.PoleItemViewHolder blackListItemViewHolder = (PoleItem.PoleItemViewHolder) holder;
					poleItem.onBindViewHolder(mContext, blackListItemViewHolder, mItemClickListener);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		// Reads the shared list directly, so its size changes as soon as the owner edits the list.
		return mItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getType();
	}

	// /////////////////////
	// SUBCLASSES
	// /////////////////////

	public interface OnListItemClickListener extends PaginatedListAdapterHelper.PaginatedListAdapterListener {
		/**
		 * Gets the tapped PoleItem itself, not its position.
		 */
		void onItemClicked(PoleItem item);
	}

}
