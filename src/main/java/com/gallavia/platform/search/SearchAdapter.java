/*
 * Binds search results to a RecyclerView. Each item reports its own view type, and
 * PaginatedListAdapterHelper gets the first chance to create and bind a holder for the shared
 * paginated-list types. Only user rows, which are SearchItem instances, are handled here. The item
 * list is held by reference, so whoever owns it adds or removes items and notifies the adapter.
 */
package com.gallavia.platform.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final String TAG = "SearchAdapter";

    // Listener
    public interface OnListItemClickListener extends PaginatedListAdapterHelper.PaginatedListAdapterListener
    {
        void onPictureClick(User u);
    }

    // View items.
    private ArrayList<PaginatedListItem> mItems;
    // Listener
    private OnListItemClickListener mItemClickListener;

    /**
     * The items list is the caller's own list, not a copy, so changes made by the fragment show up
     * here once it notifies the adapter.
     */
    public SearchAdapter(Context context, ArrayList<PaginatedListItem> items, OnListItemClickListener itemClickListener)
    {
        mItems = items;
        mItemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // A null holder from the helper means the type is not one of its own. In that case only
        // the user type is built here; any other type is logged and null is returned.
        RecyclerView.ViewHolder viewHolder = PaginatedListAdapterHelper.onCreateViewHolder(parent, viewType);
        if (viewHolder == null)
        {
            if (viewType == R.id.id_paginatedlist_item_user)
            {
                return SearchItem.createViewHolder(parent);
            }
            else
                Log.e(TAG, "Unknown list type : " + viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
    {
        // The helper returns true when it has bound the item itself; otherwise only SearchItem
        // rows are bound, and they share the same click listener.
        if (!PaginatedListAdapterHelper.onBindViewHolder(viewHolder, mItems.get(position), mItemClickListener))
        {
            if (mItems.get(position) instanceof SearchItem)
            {
                SearchItem searchItem = (SearchItem) mItems.get(position);
                if (searchItem != null)
                {
                    SearchItem.SearchItemViewHolder searchViewHolder = (SearchItem.SearchItemViewHolder) viewHolder;
                    searchItem.onBindViewHolder(searchViewHolder, mItemClickListener);
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The type comes from the item itself and must match an id that onCreateViewHolder
        // recognises, such as R.id.id_paginatedlist_item_user.
        return mItems.get(position).getType();
    }
}
