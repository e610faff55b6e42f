/*
 * Base row of the chat menu list, holding the item type that the adapter switches on. Each
 * ItemType carries an int value that is used as the list view type, so the values must stay
 * distinct and below the number of types.
 */
package com.gallavia.platform.chat;

public class ChatMenuItem
{
    private ItemType mItemType;

    public ChatMenuItem(ItemType itemType)
    {
        this.mItemType = itemType;
    }

    public ItemType getItemType()
    {
        return mItemType;
    }

    public boolean isValid()
    {
        return mItemType != null;
    }

    public enum ItemType
    {
        ITEM(0),
        LOADER(1),
        FILTERS(2),
        MESSAGE(3);

        private int mItemTypeValue;

        ItemType(int value)
        {
            mItemTypeValue = value;
        }

        public int getValue()
        {
            return mItemTypeValue;
        }
    }
}
