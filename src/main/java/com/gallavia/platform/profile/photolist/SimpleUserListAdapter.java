/*
 * Backs a list of user rows, each showing a round picture and a pseudo, along with loading rows.
 * The items are sorted when the adapter is built and before each notifyDataSetChanged, so loading
 * rows move to the end. Each item type is its own view type, so a recycled view handed to getView
 * comes from a row of the same type, and the holder stored in its tag can be reused. Only user
 * rows are then filled with a picture and text.
 */
package com.gallavia.platform.profile.photolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

public class SimpleUserListAdapter extends ArrayAdapter<SimpleUserListItem>
{
    public static final String TAG = "SimpleUserListAdapter";

    private ArrayList<SimpleUserListItem> mItems;

    public SimpleUserListAdapter(Context context, ArrayList<SimpleUserListItem> userList)
    {
        super(context, 0, userList);
        // The caller's list is kept and sorted in place, so the caller's later changes to it
        // appear after notifyDataSetChanged.
        mItems = userList;
        Collections.sort(mItems);
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public SimpleUserListItem getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The view type is the enum ordinal, which stays within the range set by getViewTypeCount
        // because that returns the number of constants, 2.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        return SimpleUserListItem.ItemType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SimpleUserListItem curItem = getItem(position);
        // A null item leaves convertView as it was passed in.
        if (curItem != null)
        {
            SimpleUserViewHolder holder;
            if (convertView == null)
            {
                holder = new SimpleUserViewHolder();
                if (curItem.getType() == SimpleUserListItem.ItemType.USER)
                {
                    convertView = inflateUserItem(holder, parent);
                }
                else if (curItem.getType() == SimpleUserListItem.ItemType.LOADING)
                {
                    convertView = inflateLoadingItem(parent);
                }
                else
                {
                    Log.w(TAG, "Unknown Type : " + curItem.getType());
                    convertView = new View(getContext());
                }
                // Every new row gets a holder, but only user rows fill its fields; loading and
                // unknown rows keep an empty one.
                convertView.setTag(holder);
            }
            else
            {
                // The holder set at inflation is reused; its fields match because the view type
                // ensures the row was inflated for the same item type.
                holder = (SimpleUserViewHolder) convertView.getTag();
            }

            // Only user rows are bound; loading rows keep their layout as inflated.
            if (curItem.getType() == SimpleUserListItem.ItemType.USER)
            {
                recycleUserItem((SimpleUserListUserItem)curItem, holder);
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        Collections.sort(mItems);

        super.notifyDataSetChanged();
    }

    /*
        Inflating and recycling
     */

    static class SimpleUserViewHolder
    {
        RoundImageView ivPicture;
        EZTextView tvPseudo;
    }

    private View inflateUserItem(SimpleUserViewHolder holder, ViewGroup parent)
    {
        View result = LayoutInflater.from(getContext()).inflate(R.layout.simpleuserlist_item, parent, false);

        holder.ivPicture = (RoundImageView) result.findViewById(R.id.iv_picture);
        holder.tvPseudo = (EZTextView) result.findViewById(R.id.tv_pseudo);

        return result;
    }

    private View inflateLoadingItem(ViewGroup parent)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.simpleuserlist_loading_item, parent, false);
    }

    private void recycleUserItem(SimpleUserListUserItem userItem, SimpleUserViewHolder holder)
    {
        // Upper bound, in pixels, on the picture size requested from the server.
        final int MAX_IMAGE_SIZE = 500;

        User user = userItem.getUser();
        int desiredImageHeight;
        int imageSize;

        // A null user leaves the row showing whatever it showed before.
        if (user != null)
        {
            // The picture is reset first so a recycled row does not keep the previous user's image
            // while the new one loads.
            holder.ivPicture.setImageResource(R.drawable.default_couple_small);
            if (user.hasDefaultPicture())
            {
                desiredImageHeight = getContext().getResources().getDimensionPixelSize(R.dimen.list_image_size_xsmall);
                // Example: a dimension of 120 px requests 120, while 600 px is capped to 500.
                imageSize = desiredImageHeight <= MAX_IMAGE_SIZE ? desiredImageHeight : MAX_IMAGE_SIZE;
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(user.getDefaultPictureUrl(getContext(), imageSize).toString(), holder.ivPicture);
            }
            else
            {
                // A user with no default picture shows the user's placeholder instead of a
                // downloaded image.
                holder.ivPicture.setImageResource(user.getPlaceHolderResourceId(false));
            }

            holder.tvPseudo.setText(user.getPseudo());
        }
    }
}
