/*
 * Represents one blocked user as a row, building on UserListItem's user data. The adapter calls
 * createViewHolder to inflate blacklist_item into a holder that caches the pseudo, age and photo
 * views, then calls onBindViewHolder on every bind to fill them. The click listener set during
 * binding passes this item back to onItemClicked.
 */
package com.gallavia.platform.blacklist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.userlist.UserListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class BlackListItem extends UserListItem
{
    public BlackListItem(User user, JSONObject listItem, String listName)
    {
        super(user, listItem, listName);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        RecyclerView.ViewHolder serviceViewHolder;

        // Inflated with attachToRoot false, so the view can be handed to RecyclerView, which
        // attaches it itself.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_item,
                parent, false);
        serviceViewHolder = new BlackListItemViewHolder(v);
        return serviceViewHolder;
    }

    public void onBindViewHolder(final Context context, final BlackListItemViewHolder holder, final BlackListAdapter.OnListItemClickListener listener)
    {
        holder.tvPseudo.setText(mUser.getPseudo());
        // The plural form is picked from the age and then filled with the same number; for
        // example, age 1 selects the singular "year" string and age 30 selects the plural one.
        holder.tvAge.setText(String.format(context.getResources().getQuantityString(R.plurals.year, mUser.getAge()), mUser.getAge()));

        if (mUser.hasDefaultPicture())
        {
            final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.userlist_item_height_big);
            // The request size is capped at 500 px: a 600 px dimension asks for 500, and a 200 px
            // dimension asks for 200.
            final int size = (imageSize > 500) ? 500 : imageSize;
            final String imageUrl = mUser.getDefaultPictureUrl(context, size).toString();
            // When hasToDownloadImage returns false, the view is left untouched and keeps its
            // current image.
            if (ImageLoaderTools.hasToDownloadImage(holder.ivPhoto, imageUrl))
            {
                // The placeholder is set before the load starts, so a recycled row does not keep
                // showing the previous user's photo while the new one downloads.
                holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
                ImageLoader.getInstance().displayImage(mUser.getDefaultPictureUrl(context, size).toString(), holder.ivPhoto);
                // The view's tag records the URL that was last requested, and hasToDownloadImage
                // is given this same view on the next bind.
                holder.ivPhoto.setTag(imageUrl);
            }
        }
        else
        {
            holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
            // Clearing the tag drops the URL recorded by an earlier bind of this recycled view.
            holder.ivPhoto.setTag(null);
        }

        // Click
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            // A new listener replaces the old one on every bind, so a recycled row always reports
            // the item it was last bound to.
            @Override
            public void onClick(View v)
            {
                // With a null listener, a tap does nothing.
                if (listener != null)
                {
                    listener.onItemClicked(BlackListItem.this);
                }
            }
        });
    }

    /**
     * Looks up the three child views once for each inflated row; onBindViewHolder reads these
     * package-private fields directly.
     */
    static class BlackListItemViewHolder extends RecyclerView.ViewHolder
    {
        EZTextView tvPseudo, tvAge;
        ImageView ivPhoto;

        public BlackListItemViewHolder(View v)
        {
            super(v);
            this.tvPseudo = (EZTextView) v.findViewById(R.id.tv_pseudo);
            this.tvAge = (EZTextView) v.findViewById(R.id.tv_age);
            this.ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);
        }
    }
}
