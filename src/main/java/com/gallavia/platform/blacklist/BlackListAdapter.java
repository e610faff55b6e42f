/*
 * Turns a list of PaginatedListItem objects into RecyclerView rows for the blacklist screen.
 * Creating and binding rows both go first to PaginatedListAdapterHelper, which handles the shared
 * paginated-list row types. The adapter handles the user row type itself through BlackListItem
 * only when the helper returns null (creation) or false (binding). The items list is kept by
 * reference, not copied, so its size and contents are read again on each call.
 */
package com.gallavia.platform.blacklist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;

import java.util.ArrayList;

public class BlackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final String   TAG = BlackListAdapter.class.getName();

    Context mContext;
    private OnListItemClickListener     mItemClickListener;
    private ArrayList<PaginatedListItem>mItems;

    public BlackListAdapter(Context context, ArrayList<PaginatedListItem> items, OnListItemClickListener itemClickListener)
    {
        super();
        this.mContext = context;
        this.mItems = items;
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The helper is tried first; a null result means this view type is not one of its own.
        RecyclerView.ViewHolder holder = PaginatedListAdapterHelper.onCreateViewHolder(parent, viewType);
        if (holder == null)
        {
            if (viewType == R.id.id_paginatedlist_item_user)
            {
                holder = BlackListItem.createViewHolder(parent);
            }
            else
            {
                // An unrecognised type is only logged and leaves the holder null.
                Log.e(TAG, "Unknown list type : " + viewType);
                holder = null;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The helper returns true when it has bound the row itself, so only a false result falls
        // through to the blacklist row.
        if (!PaginatedListAdapterHelper.onBindViewHolder(holder, mItems.get(position), mItemClickListener))
        {
            if (mItems.get(position) instanceof BlackListItem)
            {
                BlackListItem item = (BlackListItem) mItems.get(position);
                if (item != null)
                {
                    // The cast relies on getItemViewType having given this position the user type,
                    // so that onCreateViewHolder built a BlackListItemViewHolder for it.
                    BlackListItem.BlackListItemViewHolder userHolder = (BlackListItem.BlackListItemViewHolder) holder;
                    item.onBindViewHolder(mContext, userHolder, mItemClickListener);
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
        // Each item reports a resource id such as R.id.id_paginatedlist_item_user, which
        // onCreateViewHolder then switches on.
        return mItems.get(position).getType();
    }

    /**
     * The interface extends the helper's listener, so the same object can be passed to the
     * helper's binding and to BlackListItem.
     */
    public interface OnListItemClickListener extends PaginatedListAdapterHelper.PaginatedListAdapterListener
    {
        void onItemClicked(BlackListItem item);
    }
}
