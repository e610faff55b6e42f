/*
 * Binds a list of User objects to speed-flirt card views, one card per user. getView inflates the
 * item layout once per recycled view and caches its child views in a holder stored as the view
 * tag. It then fills in the photo, name, age and picture count, plus a right-hand icon whose glyph
 * and color depend on the PSC.Type given at construction. Item ids are user ids and are reported
 * as stable.
 */
package com.gallavia.platform.speedflirt;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gallavia.platform.PSC;
import com.gallavia.platform.PSC.Type;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class SpeedFlirtAdapter extends ArrayAdapter<User>
{
    /**
     * This is the same list that is handed to the superclass, and getCount, getItem and getItemId
     * all read it directly.
     */
    ArrayList<User> mItems;
    /**
     * Chooses the right-hand icon and its colors in getView: SPEEDFLIRT_WOMAN gets the cart icon
     * and the fanbox color, and any other value gets the heart icon and the home color.
     */
    PSC.Type mType;

    public SpeedFlirtAdapter(Context context, ArrayList<User> items, PSC.Type type)
    {
        super(context, 0, items);
        mItems = items;
        mType = type;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public User getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The user id serves as the row id, and because hasStableIds returns true, a given user
        // keeps the same id wherever it moves in the list.
        return mItems.get(position).getUserId();
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SpeedFlirtViewHolder holder = null;

        // A new view is inflated only when none is offered for reuse, and the holder stored as its
        // tag lets recycled views skip the findViewById lookups.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.speedflirt_item, parent, false);
            // Creation du cache
            holder = new SpeedFlirtViewHolder();
            holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_user_picture);
            holder.tvRight =  (EZTextView) convertView.findViewById(R.id.tv_right);
            holder.tvLeft =  (EZTextView) convertView.findViewById(R.id.tv_left);
            holder.tvPseudo = (EZTextView) convertView.findViewById(R.id.tv_pseudo);
            holder.tvAge = (EZTextView) convertView.findViewById(R.id.tv_age);
            holder.tvPictureCount = (EZTextView) convertView.findViewById(R.id.tv_photos_count);

            holder.cardView = (CardView) convertView.findViewById(R.id.cv_wrapper);
            holder.vgPictureCountWrapper = (ViewGroup) convertView.findViewById(R.id.vg_photos_count_wrapper);

            convertView.setTag(holder);

        }
        else
        {
            holder = (SpeedFlirtViewHolder) convertView.getTag();
        }

        User curUser = getItem(position);
        // holder et curUser peuvent etre null
        if (holder != null && curUser != null)
        {
            // Cancels any image load still bound to this recycled ImageView and shows the
            // placeholder first, so a late download for the previous user cannot land on this
            // card.
            ImageLoader.getInstance().cancelDisplayTask(holder.ivPhoto);
            holder.ivPhoto.setImageResource(curUser.getPlaceHolderResourceId(true));
            
            if(curUser.hasDefaultPicture())
            {
                // The requested size follows the parent's measured width, capped at 500. A 1080
                // wide parent asks for 500, a 320 wide one for 320, and a parent not yet measured
                // (0) falls back to 500.
                int desiredImageHeight = parent.getMeasuredWidth();
                if (desiredImageHeight > 500 || desiredImageHeight <= 0) desiredImageHeight = 500;
                String url = curUser.getDefaultPictureUrl(getContext(), desiredImageHeight).toString();
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(url, holder.ivPhoto);
            }

            // PARTIE DU BAS

            holder.tvRight.setTextColorName(mType == Type.SPEEDFLIRT_WOMAN ? getContext().getString(R.string.color_item_fanbox_background) : getContext().getString(R.string.color_item_home_background));
            holder.tvRight.setDrawableColorName(mType == Type.SPEEDFLIRT_WOMAN ? getContext().getString(R.string.color_item_fanbox_background) : getContext().getString(R.string.color_item_home_background));
            holder.tvRight.setText(mType == Type.SPEEDFLIRT_WOMAN ? getContext().getString(R.string.icon_cart) : getContext().getString(R.string.icon_heart));

            // View.setAlpha only exists from Honeycomb on, so older versions leave both buttons
            // with their layout defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // Les boutons sont visibles mais totalement transparents
                holder.tvRight.setVisibility(View.VISIBLE);
                holder.tvLeft.setVisibility(View.VISIBLE);
                holder.tvRight.setAlpha(0);
                holder.tvLeft.setAlpha(0);
            }

            holder.tvPseudo.setText(curUser.getPseudo());
            // Picks the plural form of the year string for the user's age, then formats that age
            // into it.
            holder.tvAge.setText(String.format(getContext().getResources().getQuantityString(R.plurals.year, curUser.getAge()), curUser.getAge()));

            int pictureCount = curUser.getPhotos(true).size();
            // The count badge is hidden entirely when the user has no photos, so a zero is not
            // shown.
            holder.vgPictureCountWrapper.setVisibility(pictureCount > 0 ? View.VISIBLE : View.GONE);
            holder.tvPictureCount.setText(Integer.toString(pictureCount));

           }

        return convertView;
    }

    private static class SpeedFlirtViewHolder
    {
        CardView cardView;

        ImageView ivPhoto;
        EZTextView tvRight;
        EZTextView tvLeft;
        EZTextView tvPseudo;
        EZTextView tvAge;
        EZTextView tvPictureCount;
        ViewGroup vgPictureCountWrapper;
    }


}
