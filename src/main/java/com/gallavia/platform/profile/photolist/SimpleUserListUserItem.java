package com.gallavia.platform.profile.photolist;

import android.support.annotation.Nullable;

import com.gallavia.platform.User;

/**
 * USER row of SimpleUserListAdapter, holding the user it displays.
 */
public class SimpleUserListUserItem extends SimpleUserListItem
{
    @Nullable
    private User mUser;

    /**
     * @param user User to display (may be null when it could not be parsed; the row then stays empty)
     */
    public SimpleUserListUserItem(@Nullable User user)
    {
        super(ItemType.USER);
        mUser = user;
    }

    @Nullable
    public User getUser()
    {
        return mUser;
    }
}
