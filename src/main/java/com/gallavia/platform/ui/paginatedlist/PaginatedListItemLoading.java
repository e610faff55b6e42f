/*
 * Defines the loading row shown in a paginated list: getType gives its view-type id and
 * createViewHolder inflates the footer layout into a plain holder.
 */
package com.gallavia.platform.ui.paginatedlist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gallavia.platform.R;

public class PaginatedListItemLoading implements PaginatedListItem
{
    /**
     * This id doubles as the RecyclerView view type, since UserListGridAdapter.getItemViewType
     * returns getType() for each item.
     */
    @Override
    public int getType()
    {
        return R.id.id_paginatedlist_item_loading;
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView attaches the view itself. The empty
     * anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        // loading layout
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.userlist_footer, parent, false);
        // view holder
        RecyclerView.ViewHolder vh = new RecyclerView.ViewHolder(v) {};
        return vh;
    }
}
