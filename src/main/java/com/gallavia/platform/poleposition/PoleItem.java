/*
 * Turns a user list entry into a square photo row. The static factory inflates the pole_photo
 * layout into a view holder. onBindViewHolder fills that holder's image from the user's default
 * picture or a placeholder, and sends taps to the adapter's listener. PoleItemAdapter creates the
 * holder for the user view type and then asks this item to bind it.
 */
package com.gallavia.platform.poleposition;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.ui.EZSquareImage;
import com.gallavia.platform.userlist.UserListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class PoleItem extends UserListItem {

	// ///////////////////
	// CONSTRUCTORS
	// ///////////////////

	public PoleItem(User user, JSONObject listItem, String listName) {
		super(user, listItem, listName);
	}

	// ///////////////////
	// STATIC
	// ///////////////////

	public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.pole_photo,
				parent, false);
		return new PoleItemViewHolder(itemView);
	}

	// ///////////////////
	// CONTENT
	// ///////////////////

	public void onBindViewHolder(Context context, PoleItemViewHolder holder,
			final PoleItemAdapter.OnListItemClickListener listener) {

		// Caps the requested picture height. A 640 px dimension asks for 500, while a 300 px
		// dimension asks for 300.
		int maxSize = 500;

		if (mUser.hasDefaultPicture()) {

			int desiredImageHeight = context.getResources().getDimensionPixelSize(R.dimen.poleposition_height);
			if (desiredImageHeight > maxSize) {
				desiredImageHeight = maxSize;
			}

			String imageUrl = mUser.getDefaultPictureUrl(context, desiredImageHeight).toString();
			// When a download is needed, the placeholder is set first so a recycled holder does
			// not keep showing the previous user's photo while loading. The URL is then stored as
			// the view's tag.
			if (ImageLoaderTools.hasToDownloadImage(holder.ivPhoto, imageUrl)) {
				holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
				ImageLoader.getInstance().displayImage(
						mUser.getDefaultPictureUrl(context, desiredImageHeight).toString(), holder.ivPhoto);
				holder.ivPhoto.setTag(imageUrl);
			}
		} else {
			// Users without a default picture get the placeholder only. The tag is cleared because
			// no downloaded URL is shown any more.
			holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
			holder.ivPhoto.setTag(null);
		}

		// Width follows height, so the image stays square at the row's height.
		holder.ivPhoto.setDirection(EZSquareImage.Direction.WIDTH_FOLLOWS_HEIGHT);

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the tap is ignored.
				if (listener != null) {
					listener.onItemClicked(PoleItem.this);
				}
			}
		});
	}

	// ///////////////////
	// SUBCLASSES
	// ///////////////////

	static class PoleItemViewHolder extends RecyclerView.ViewHolder {

		EZSquareImage ivPhoto;

		public PoleItemViewHolder(View itemView) {
			super(itemView);
			// The layout must hold an EZSquareImage with id imageView; a view of another type
			// there makes this cast fail.
			ivPhoto = (EZSquareImage) itemView.findViewById(R.id.imageView);
		}

	}

}
