/*
 * Binds one user from a search result list into a RecyclerView row. createViewHolder inflates the
 * row layout and caches its child views in a SearchItemViewHolder, then onBindViewHolder fills
 * those views from the inherited mUser. Each bind sets the name and age, online state, picture,
 * distance text, a spannable line of description criteria tags and a photo-count badge. Taps on
 * the picture are passed to the adapter's listener together with the bound user.
 */
package com.gallavia.platform.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaValue;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.EZView;
import com.gallavia.platform.userlist.UserListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class SearchItem extends UserListItem
{

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row does not repeat
     * the findViewById calls.
     */
    static class SearchItemViewHolder extends RecyclerView.ViewHolder
    {
        EZTextView  tvPseudo;
        EZTextView  tvAge;
        EZTextView  tvLocation;
        EZView      vIsOnline;
        ImageView   ivPhoto;
        EZTextView  tvCriterias;
        EZTextView  tvPhotosCount;
        ViewGroup   vgPhotosCountWrapper;
     
        public SearchItemViewHolder(View v)
        {
            super(v);
            this.tvPseudo = (EZTextView)v.findViewById(R.id.tv_pseudo);
            this.tvAge = (EZTextView)v.findViewById(R.id.tv_age);
            this.tvLocation = (EZTextView)v.findViewById(R.id.tv_location);
            this.vIsOnline = (EZView)v.findViewById(R.id.v_is_online);
            this.ivPhoto = (ImageView)v.findViewById(R.id.iv_photo);
            this.tvCriterias = (EZTextView)v.findViewById(R.id.tv_criterias);
            this.tvPhotosCount = (EZTextView)v.findViewById(R.id.tv_photos_count);
            this.vgPhotosCountWrapper = (ViewGroup)v.findViewById(R.id.vg_photos_count_wrapper);
        }
    }

    public SearchItem(User user, JSONObject object, String name)
    {
        super(user, object, name);
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; passing parent still
     * lets the layout params from the XML apply.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        ViewGroup v = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item, parent, false);
        return new SearchItemViewHolder(v);
    }

    /**
     * Rows are recycled, so every view must be set on each call, including the picture and its tag
     * in the no-picture branch; otherwise a reused row would keep the previous user's photo.
     */
    public void onBindViewHolder(SearchItemViewHolder holder, SearchAdapter.OnListItemClickListener listener)
    {
        Context context = holder.itemView.getContext();

        // The comma follows the pseudo because the age is shown in a separate view right after it.
        holder.tvPseudo.setText(mUser.getPseudo() + ",");
        holder.tvAge.setText(Integer.toString(mUser.getAge()));
        holder.vIsOnline.setSelectedState(mUser.isOnline());

        /*************************************/
        /** Default picture                 **/
        /*************************************/
        if (mUser.hasDefaultPicture())
        {
            int desiredImageHeight = context.getResources().getDimensionPixelSize(R.dimen.userlist_item_height_big);
            // Caps the requested picture height: a dimension resolving to 600 px on a dense screen
            // requests a 500 px image instead.
            if (desiredImageHeight > 500)
                desiredImageHeight = 500;
            String imageUrl = mUser.getDefaultPictureUrl(context, desiredImageHeight).toString();
            // The tag stored after a request records which URL this view was last asked to show;
            // while a new download runs, the placeholder stays visible.
            if (ImageLoaderTools.hasToDownloadImage(holder.ivPhoto, imageUrl))
            {
                holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
                ImageLoader.getInstance().displayImage(mUser.getDefaultPictureUrl(context, desiredImageHeight).toString(), holder.ivPhoto);
                holder.ivPhoto.setTag(imageUrl);
            }
        }
        else
        {
            holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
            // Clearing the tag removes any previous user's URL from a recycled view.
            holder.ivPhoto.setTag(null);
        }

        // A new click listener is set on every bind so it captures the current mUser; the listener
        // may be null, and then taps do nothing.
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                {
                    listener.onPictureClick(mUser);
                }
            }
        });

        /*************************************/
        /** Location                        **/
        /*************************************/
        String distanceString = mUser.getStringDistanceFromCurrentUser(context, false);
        holder.tvLocation.setText(distanceString);

        /*************************************/
        /** Description (criteria)          **/
        /*************************************/
        SpannableStringBuilder valuesStringBuilder = new SpannableStringBuilder();
        // Plain copy of the builder's text, used only for its length to get span offsets; for tags
        // "Tall" then "Blue", the spans cover 0..4 and 6..10 because of the two-space separator.
        String valuesString = "";
        if (mUser.getDescriptionCriterias(false) != null)
        {
            for (Criteria criteria : mUser.getDescriptionCriterias(false))
            {
                for (CriteriaValue value : criteria.getSelectedValues())
                {
                    int previousLength = valuesString.length();

                    valuesString += value.getTagString(context, criteria);
                    valuesStringBuilder.append(value.getTagString(context, criteria));
                    // The image span is optional; without one, the tag text is shown as plain
                    // text.
                    ImageSpan span = value.getTagDisplayImageSpan(context, criteria);
                    if (span != null)
                        valuesStringBuilder.setSpan(span, previousLength, valuesString.length(), 0);
                    // Two spaces follow every tag, including the last one.
                    valuesStringBuilder.append("  ");
                    valuesString += "  ";
                }
            }
        }

        holder.tvCriterias.setText(valuesStringBuilder);

        // The badge is hidden when the user has no photos; otherwise it shows the count.
        holder.vgPhotosCountWrapper.setVisibility((mUser.getPhotos(true).size() > 0) ? View.VISIBLE : View.GONE);
        holder.tvPhotosCount.setText(Integer.toString(mUser.getPhotos(true).size()));
    }
}
