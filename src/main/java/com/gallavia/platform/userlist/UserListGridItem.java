/*
 * Builds and fills one cell of the user grid. The static createViewHolder inflates the cell
 * layout, and onBindViewHolder writes the user's name, age, online state, kiss state, unread
 * marker, photo and distance into it. Users with a default picture get the big cell height and
 * others the small one, so cells differ in height within the staggered grid. Taps on the kiss
 * button, photo and chat button are forwarded to the listener passed in at bind time.
 */
package com.gallavia.platform.userlist;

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
import com.gallavia.platform.ui.EZView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class UserListGridItem extends UserListItem {

    public UserListGridItem(User user, JSONObject listItem, String listName) {
        super(user, listItem, listName);
    }

    /**
     * Static so the adapter can create holders before any item is bound; binding is done per item
     * afterwards.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.userlist_grid_item, parent, false);
        return new UserListGridItem.UserListItemViewHolder(v);
    }

    public void onBindViewHolder(UserListItemViewHolder holder, final UserListGridAdapter.OnListItemClickListener listener) {
        Context context = holder.itemView.getContext();

        // The height is reset on every bind because a recycled holder may have last shown a user
        // with the other height.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        int heightRes = mUser.hasDefaultPicture() ? R.dimen.userlist_item_height_big : R.dimen.userlist_item_height_small;
        layoutParams.height = context.getResources().getDimensionPixelSize(heightRes);
        holder.itemView.setLayoutParams(layoutParams);

        // The comma separates the name from the age, which is shown in its own text view.
        holder.tvPseudo.setText(mUser.getPseudo() + ",");

        holder.tvAge.setText(Integer.toString(mUser.getAge()));
        holder.vIsOnline.setSelectedState(mUser.isOnline());
        holder.btnKissed.setSelectedState(mUser.isKissed());
        // Listeners are set again on each bind so a recycled holder reports the user now bound; a
        // null listener makes taps do nothing.
        holder.btnKissed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onKissClick(mUser);
            }
        });

        boolean isRead = isItemRead();
        // GONE rather than INVISIBLE, so a read item's marker takes no space.
        holder.vUnread.setVisibility(isRead ? View.GONE : View.VISIBLE);

        if (mUser.hasDefaultPicture()) {
            int desiredImageHeight = context.getResources().getDimensionPixelSize(R.dimen.userlist_item_height_big);
            // The requested image height is capped at 500 px, e.g. a dimension of 640 px asks for
            // 500, and one of 300 px asks for 300.
            int imageHeight = desiredImageHeight > 500 ? 500 : desiredImageHeight;
            String imageUrl = mUser.getDefaultPictureUrl(context, imageHeight).toString();
            // The placeholder is shown while loading, and the URL is stored as the view's tag once
            // the load is started.
            if (ImageLoaderTools.hasToDownloadImage(holder.ivPhoto, imageUrl)) {
                holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
                ImageLoader.getInstance().displayImage(imageUrl, holder.ivPhoto);
                holder.ivPhoto.setTag(imageUrl);
            }
        } else {
            holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
            // Clearing the tag leaves no URL recorded on a view that now shows the placeholder.
            holder.ivPhoto.setTag(null);
        }
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPictureClick(mUser);
            }
        });

        holder.btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onChatClick(mUser);
            }
        });

        String distanceString = mUser.getStringDistanceFromCurrentUser(context, false);
        holder.tvLocation.setText(distanceString);
    }

    /**
     * Looks up the cell's subviews once per holder so binds do not search the view tree again.
     */
    static class UserListItemViewHolder extends RecyclerView.ViewHolder {

        EZTextView tvPseudo;
        EZTextView tvAge;
        EZTextView tvLocation;
        EZView vIsOnline;
        EZTextView btnKissed;
        EZTextView btnChat;
        ImageView ivPhoto;
        View vUnread;

        public UserListItemViewHolder(View v) {
            super(v);

            tvPseudo = (EZTextView) v.findViewById(R.id.tv_pseudo);

            tvAge = (EZTextView) v.findViewById(R.id.tv_age);
            tvLocation = (EZTextView) v.findViewById(R.id.tv_location);

            vIsOnline = (EZView) v.findViewById(R.id.v_is_online);

            btnKissed = (EZTextView) v.findViewById(R.id.btn_kiss);
            btnChat = (EZTextView) v.findViewById(R.id.btn_chat);

            ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);
            vUnread = v.findViewById(R.id.unreadView);
        }
    }
}
