package com.gallavia.platform.userlist;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItemError;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItemLoading;

import java.util.ArrayList;

/**
 * A grid adapter implementation for paginated user lists.
 */
public class UserListGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final String TAG = "UserListGridAdapter";
    /**
     * Click listener for view elements.
     */
    public interface OnListItemClickListener extends PaginatedListAdapterHelper.PaginatedListAdapterListener
    {
        /**
         * Action to perform when user is kissed.
         *
         * @param user the user kissed
         */
        void onKissClick(User user);

        /**
         * Action to perform when user start chat.
         *
         * @param user the user to open chat with
         */
        void onChatClick(User user);

        /**
         * Action to perform when user open user picture.
         *
         * @param user the user
         */
        void onPictureClick(User user);

        /**
         * Action to perform when user have just scrolled an item to read !
         *
         * @param item the item just scolled
         */
        void onItemRead(UserListItem item);
    }

    /**
     * list items.
     */
    private ArrayList<PaginatedListItem> mItems;
    /**
     * Click listener.
     */
    private OnListItemClickListener mItemClickListener;

    /**
     * Constructor.
     *
     * @param items             the items to store in the adapter
     * @param onListItemClickListener click listener
     */
    public UserListGridAdapter(ArrayList<PaginatedListItem> items, OnListItemClickListener onListItemClickListener)
    {
        // keep list for all operations
        mItems = items;
        // keep click listener
        mItemClickListener = onListItemClickListener;
    }

    /**
     * Generic paginated-list types such as loading and error are tried first. Only the user item
     * type is handled here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder vh;

        // check generic view holders
        vh = PaginatedListAdapterHelper.onCreateViewHolder(parent, viewType);
        // was not a generic view holder, try user view holder creation
        if(vh == null)
        {
            // none of previous type, check if it can be a type from user list
            if(viewType == R.id.id_paginatedlist_item_user)
            {
                // user
                vh = UserListGridItem.createViewHolder(parent);
            }
            else
            {
                Log.e(TAG, "Unknown list type : " + viewType);
                vh = null;
            }
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        PaginatedListItem item;

        item = mItems.get(position);

        // perform generic view setup
        if(!PaginatedListAdapterHelper.onBindViewHolder(holder, item, mItemClickListener))
        {
            // not a generic view type, process type by type
            // user ?
            if(mItems.get(position) instanceof UserListGridItem)
            {
                UserListGridItem userItem = (UserListGridItem) item;
                if(userItem != null)
                {
                    UserListGridItem.UserListItemViewHolder userHolder = (UserListGridItem.UserListItemViewHolder) holder;
                    userItem.onBindViewHolder(userHolder, mItemClickListener);
                }
            }
        }

        // make items full span or not
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if((item instanceof PaginatedListItemError) || (item instanceof PaginatedListItemLoading))
        {
            layoutParams.setFullSpan(true);
        }
        else
        {
            layoutParams.setFullSpan(false);
        }

        // user line may be read !
        if((mItemClickListener != null) && (item instanceof UserListItem))
        {
            UserListItem userListItem = (UserListItem) item;
            if(!userListItem.isItemRead())
            {
                // read
                mItemClickListener.onItemRead(userListItem);
                // for next call
                userListItem.setItemRead(true);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * The item's own type id is the view type, so it must match the ids checked in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position)
    {
        // position to get type
        return mItems.get(position).getType();
    }

    /**
     * Modify as not read the item of the given user in the list.
     *
     * @param userId the user id to search in the list
     */
    public void setUserItemAsNotRead(long userId)
    {
        // set item of user as unread if list has one
        if(mItems != null)
        {
            // Only the first item with this user id is reset. The full rebind lets onItemRead fire
            // again when that item is bound.
            for(PaginatedListItem item : mItems)
            {
                if(item instanceof UserListItem)
                {
                    UserListItem userItem = (UserListItem) item;
                    if(userItem.getUser().getUserId() == userId)
                    {
                        userItem.setItemRead(false);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }
}
