/*
 * Holds one user in a paginated list, together with its read state and the name of the list it
 * came from. It is exposed to the list as a user item type and to the counters manager as a
 * readable list item whose read state is always sent.
 */
package com.gallavia.platform.userlist;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.webservices.EZJson;

import org.json.JSONObject;

public abstract class UserListItem implements PaginatedListItem, CountersManager.ReadableListItem {
    protected User mUser;
    protected boolean mItemRead;
    protected String mListName;

    /**
     * A status of 0 marks the item unread; 1 or any other nonzero value marks it read.
     */
    public UserListItem(User user, JSONObject listItem, String listName) {
        this.mUser = user;

        // a missing status counts as read
        mItemRead = EZJson.getLongValue(listItem, "item_viewed_status", 1L) != 0L;

        this.mListName = listName;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(final User user) {
        mUser = user;
    }

    @Override
    public int getType() {
        // All user items share this one type id.
        return R.id.id_paginatedlist_item_user;
    }

    public boolean isItemRead() {
        return mItemRead;
    }

    public void setItemRead(boolean read) {
        this.mItemRead = read;
    }

    @Override // implementation of CountersManager.ReadableListItem
    public String getListName() {
        return mListName;
    }

    @Override // implementation of CountersManager.ReadableListItem
    public CountersManager.ReadableType getReadableType() {
        return CountersManager.ReadableType.LIST_ITEM;
    }

    @Override // implementation of CountersManager.ReadableListItem
    public boolean mustSendIsRead() {
        return true;
    }

    @Override // implementation of CountersManager.ReadableListItem
    public long getUserId() {
        // Assumes the wrapped user is non-null.
        return mUser.getUserId();
    }
}
