/*
 * List adapter for the chat menu, whose rows are ChatMenuItem objects of four kinds: user
 * conversations, a filter tab bar, a loader and a plain message. getView switches on each item's
 * type to inflate or reuse the matching layout, and the type's int value serves as the view type
 * so that recycled views fit their layout. The filter tabs keep the selected filter in the adapter
 * and report clicks to the listener, as message rows and user rows also do. The user set through
 * updateCurrentUser decides the pseudo font on user rows, so it only has an effect on rows bound
 * after it is set.
 */
package com.gallavia.platform.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChatMenuAdapter extends ArrayAdapter<ChatMenuItem>
{
    public static final String                                TAG             = "MessageListAdapter";
    /**
     * The same list object that is passed to the ArrayAdapter superclass; getCount and getItem
     * read it directly.
     */
    private             ArrayList<ChatMenuItem>               mItems;
                        /**
                         * Filters shown as tabs in list order, read again on every filters bind
                         * and every filter click.
                         */
                        ArrayList<ChatMenuItemFilters.FilterType> mFilters;
    private             User                                  mCurrentUser;
    /**
     * Null until the first filters bind, which selects the first entry of mFilters.
     */
    private             ChatMenuItemFilters.FilterType        mSelectedFilter;
    /**
     * Message and user row clicks call this without a null check; only filter clicks check it.
     */
    private             OnListItemClickListener               mItemClickListener;

    public ChatMenuAdapter(Context context, ArrayList<ChatMenuItem> messageList, ArrayList<ChatMenuItemFilters.FilterType> filters, OnListItemClickListener itemClickListener)
    {
        super(context, 0, messageList);

        mItems = messageList;
        mFilters = filters;
        mItemClickListener = itemClickListener;
    }


    @Override
    public int getItemViewType(int position)
    {
        ChatMenuItem item = getItem(position);

        // Relies on the ItemType values being 0 to 3, below the count of 4 from getViewTypeCount;
        // a new type needs a distinct value below that count.
        return item.getItemType().getValue();
    }

    @Override
    public int getViewTypeCount()
    {
        return ChatMenuItem.ItemType.values().length;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public ChatMenuItem getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The casts follow the item type, so ITEM rows must be ChatMenuItemUser and MESSAGE rows
        // ChatMenuItemMessage, or a ClassCastException is thrown.
        ChatMenuItem item = getItem(position);
        View         v;
        switch (item.getItemType())
        {
            case ITEM:
                v = getItemView((ChatMenuItemUser)item, convertView, parent);
                break;
            case FILTERS:
                v = getFiltersView( convertView, parent);
                break;
            case LOADER:
                v = getLoaderView( convertView, parent);
                break;
            case MESSAGE:
                v = getMessageView( (ChatMenuItemMessage)item, convertView, parent);
                break;
            // A type without its own case is logged and drawn as the loader row.
            default:
                Log.w(TAG, "Unknown ChatListItem type" + item.getItemType());
                v = getLoaderView(convertView, parent);
        }
        return v;
    }

    public void updateCurrentUser(User currentUser)
    {
        mCurrentUser = currentUser;
    }

    public User getCurrentUser()
    {
        return mCurrentUser;
    }

    private View getFiltersView(View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (convertView == null)
        {

            convertView = layoutInflater.inflate(R.layout.chat_menu_filters, parent, false);
        }
        final ViewGroup tabsView = (ViewGroup)convertView;
        // A recycled tab bar is cleared and rebuilt on every bind, so its tabs always match the
        // current mFilters and selection.
        tabsView.removeAllViews();

        for (final ChatMenuItemFilters.FilterType f : mFilters)
        {
            // The first filter becomes selected when none has been chosen yet; with an empty
            // mFilters nothing is selected and the bar stays empty.
            if (mSelectedFilter == null)
                mSelectedFilter = f;
            EZButton btn = (EZButton)layoutInflater.inflate(R.layout.chat_menu_filter, tabsView, false);
            btn.setText(f.getTitleResId());
            // The tag lets clickedOnFilter find this button again with findViewWithTag.
            btn.setTag(f);
            colorFilter(btn, f == mSelectedFilter);
            tabsView.addView(btn);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clickedOnFilter(tabsView, mFilters, f);
                }
            });

        }
        return convertView;
    }

    private void clickedOnFilter(ViewGroup tabsView,
                                 ArrayList<ChatMenuItemFilters.FilterType> filters,
                                 ChatMenuItemFilters.FilterType filter)
    {
        // The selection is stored before the listener is told, and the existing buttons are then
        // recolored in place without a rebind.
        mSelectedFilter = filter;
        if (mItemClickListener != null)
            mItemClickListener.onClickOnFilter(filter);
        for (ChatMenuItemFilters.FilterType f : filters)
        {
            // findViewWithTag compares tags with equals, which for enum constants means identity.
            EZButton btn = (EZButton)tabsView.findViewWithTag(f);
            colorFilter(btn, f == filter);
        }
    }

    private void colorFilter(EZButton btn, boolean selected)
    {
        Context context = getContext();
        if (selected)
        {
            btn.setTextColorName(context.getString(R.string.color_default));
            btn.setFontName(context.getString(R.string.font_semibold));
        }
        else
        {
            btn.setTextColorName(context.getString(R.string.color_small));
            btn.setFontName(context.getString(R.string.font_light));
        }
    }

    private View getMessageView(final ChatMenuItemMessage item, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.chat_menu_message, parent, false);
        }

        final TextView messageView = (TextView)convertView.findViewById(R.id.messageView);

        messageView.setText(item.getMessage());
        // The listener is set again on each bind so that a recycled row reports the item it now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mItemClickListener.onClickOnMessage(item );
            }
        });
        return convertView;
    }

    private View getLoaderView( View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.chat_menu_loader, parent, false);
        }
        return convertView;
    }

    private View getItemView(final ChatMenuItemUser chatMenuItemUser, View convertView, ViewGroup parent)
    {
        // Child views are looked up once per inflated row and cached in the holder tag; a recycled
        // row reuses that holder, which works because the view type keeps ITEM rows on
        // messagelist_item views.
        View                          v       = convertView;
        Context                       context = getContext();
        MessageListItemViewHolder holder;

        if (v == null)
        {
            v = LayoutInflater.from(context).inflate(R.layout.messagelist_item, parent, false);
            holder = new MessageListItemViewHolder();
            holder.ivUserPicture = (RoundImageView)v.findViewById(R.id.iv_user_picture);
            holder.vIsOnline = v.findViewById(R.id.onlineView);
            holder.tvPseudo = (EZTextView)v.findViewById(R.id.tv_pseudo);
            holder.tvDate = (EZTextView)v.findViewById(R.id.tv_date);
            holder.icDate = (EZTextView)v.findViewById(R.id.ic_date);
            holder.tvUnreadCounter = (EZTextView)v.findViewById(R.id.tv_unread_counter);
            v.setTag(holder);
        }
        else
        {
            holder = (MessageListItemViewHolder)v.getTag();
        }

        // With a null item the row is returned as it was inflated or recycled, keeping any earlier
        // content and click listener.
        if (chatMenuItemUser != null)
        {
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mItemClickListener.onClickOnUser(chatMenuItemUser.getUser());
                }
            });

            // Resetting to the default image first keeps a recycled row from showing the previous
            // user's picture while the new one loads.
            holder.ivUserPicture.setImageResource(R.drawable.default_couple_small);

            // Set pictures
            if (chatMenuItemUser.getUser().hasDefaultPicture())
            {
                // Display default picture (very small size to avoid memory issues)
                int desiredImageHeight =
                        context.getResources().getDimensionPixelSize(R.dimen.list_image_size_small);

                // For example, a dimension of 640 px is capped at 500 before the picture URL is
                // built.
                if (desiredImageHeight > 500)
                {
                    desiredImageHeight = 500; // Avoid bitmap too big (memory issues)
                }

                ImageLoader imageLoader = ImageLoader.getInstance();

                imageLoader.displayImage(chatMenuItemUser
                                .getUser()
                                .getDefaultPictureUrl(context, desiredImageHeight)
                                .toString(),
                        holder.ivUserPicture);
            }
            else
            {
                holder.ivUserPicture
                        .setImageResource(chatMenuItemUser.getUser().getPlaceHolderResourceId(false));
            }

            if (chatMenuItemUser.getUser().isOnline())
            {
                holder.vIsOnline
                        .setBackgroundColor(getContext().getResources().getColor(R.color.online_color));
            }
            else
            {
                holder.vIsOnline.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.tvPseudo.setText(chatMenuItemUser.getUser().getPseudo());

            // Relative time from the last interaction to now, in units no finer than seconds, such
            // as "5 minutes ago".
            holder.tvDate.setText(DateUtils.getRelativeTimeSpanString(chatMenuItemUser
                            .getLastInteractionDate()
                            .getTimeInMillis(),
                    System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS));


            // Unread rows get a link-colored date and icon plus a visible counter; the pseudo font
            // set in either branch is replaced by the check below.
            if (chatMenuItemUser.hasUnread())
            {
                // Unread fields
                holder.icDate.setTextColorName(context.getString(R.string.color_default_box_link));
                holder.tvDate.setTextColorName(context.getString(R.string.color_default_box_link));
                holder.tvPseudo.setFontName(context.getString(R.string.font_semibold));
                holder.tvUnreadCounter.setVisibility(View.VISIBLE);
                holder.tvUnreadCounter.setText(Long.toString(chatMenuItemUser.getCountUnread()));
            }
            else
            {
                // Read fields
                holder.icDate.setTextColorName(context.getString(R.string.color_small));
                holder.tvDate.setTextColorName(context.getString(R.string.color_small));
                holder.tvPseudo.setFontName(context.getString(R.string.font_regular));
                holder.tvUnreadCounter.setVisibility(View.GONE);
            }

            // This check runs last and always sets the pseudo font: semibold for the current
            // user's row and light for every other row, so the fonts chosen above never remain.
            if (mCurrentUser != null && chatMenuItemUser.isCurrentUser(mCurrentUser.getUserId()))
            {
                holder.tvPseudo.setFontName(getContext().getString(R.string.font_semibold));
            } else
            {
                holder.tvPseudo.setFontName(getContext().getString(R.string.font_light));
            }

        }

        return v;
    }

    /**
     * Caches a user row's child views so that rebinding avoids repeated findViewById calls.
     */
    static class MessageListItemViewHolder
    {
        RoundImageView ivUserPicture;
        View           vIsOnline;
        EZTextView     tvPseudo;
        EZTextView     tvDate;
        EZTextView     icDate;
        EZTextView     tvUnreadCounter;
    }

    /**
     * Callbacks for the three clickable row kinds; the loader row has none.
     */
    public interface OnListItemClickListener
    {
        void onClickOnFilter(ChatMenuItemFilters.FilterType filterType);
        void onClickOnMessage(ChatMenuItemMessage chatMenuItem);
        void onClickOnUser(User user);
    }

}
