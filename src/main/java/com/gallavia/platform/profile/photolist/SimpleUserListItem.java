/*
 * Base list item, tagged as either a user row or a loading row. Its ordering puts loading rows
 * after all others and treats other rows as equal, so a stable sort keeps their relative order,
 * turning [LOADING, USER] into [USER, LOADING].
 */
package com.gallavia.platform.profile.photolist;

public class SimpleUserListItem implements Comparable<SimpleUserListItem>
{
    public enum ItemType
    {
        USER,
        LOADING
    }

    private ItemType mItemType;

    public SimpleUserListItem(ItemType type)
    {
        mItemType = type;
    }

    public ItemType getType()
    {
        return mItemType;
    }

    @Override
    public int compareTo(SimpleUserListItem another)
    {
        if (getType() == ItemType.LOADING)
        {
            return 1;
        }
        else if (another.getType() == ItemType.LOADING)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }
}
