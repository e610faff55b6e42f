/*
 * Displays a list of paginated items in a RecyclerView. View creation and binding go first to
 * PaginatedListAdapterHelper, and an activity row is built only when the helper does not handle
 * the item. Each item's getType value is used as the view type, and that type chooses the holder
 * in onCreateViewHolder.
 */
package com.gallavia.platform.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;

import java.util.ArrayList;

public class MyActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final String TAG = MyActivityAdapter.class.getName();
	
	/**
	 * The caller's list is stored by reference, so the owner can change it in place and then call
	 * notifyDataSetChanged for the rows to update.
	 */
	private ArrayList<PaginatedListItem> mItems;
	private OnListItemClickListener mItemClickListener;
	Context mContext;
	
	public interface OnListItemClickListener extends PaginatedListAdapterHelper.PaginatedListAdapterListener {
		void onItemClicked(MyActivityItem item);
	}

	/**
	 * Constructor.
	 * @param context Context used to bind items.
	 * @param items List of items to display.
	 * @param itemClickListener Listener to receive onClick events from list items.
	 */
	public MyActivityAdapter(Context context, ArrayList<PaginatedListItem> items, OnListItemClickListener itemClickListener) {
		super();
		mContext = context;
		mItems = items;
		mItemClickListener = itemClickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create template item view
		RecyclerView.ViewHolder holder = PaginatedListAdapterHelper.onCreateViewHolder(parent, viewType);
		// The helper returns null for types it does not know. Of those, only the user row id gets
		// a MyActivityItem holder, and any other type is logged and yields a null holder.
		if (holder == null && viewType == R.id.id_paginatedlist_item_user) {
			holder = MyActivityItem.createViewHolder(parent);
		} else if (holder == null) {
			Log.e(TAG, "Unknown list type : " + viewType);
			holder = null;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Bind item view's data to a location
		if (!PaginatedListAdapterHelper.onBindViewHolder(holder, mItems.get(position), mItemClickListener)) {
			if (mItems.get(position) instanceof MyActivityItem) {
				MyActivityItem myActivityItem = ((MyActivityItem)mItems.get(position));
				if (myActivityItem != null) {
					MyActivityItem.MyActivityItemViewHolder myActivityItemViewHolder = (MyActivityItem.MyActivityItemViewHolder)holder;
					myActivityItem.onBindViewHolder(mContext, myActivityItemViewHolder, mItemClickListener);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		// This value is passed back to onCreateViewHolder as viewType.
		return mItems.get(position).getType();
	}
}
