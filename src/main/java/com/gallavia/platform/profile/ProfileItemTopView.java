/*
 * Profile list entry of type 0 that renders the header of a user's profile: photo count, pseudo,
 * age, location, a line of criteria tags, the default picture with a blurred background copy, a
 * fan badge and an edit button. inflate looks up the views into a TopViewHolder, and recycle fills
 * them from the User and the optional description criteria group. Pictures are requested through
 * the shared ImageLoader only after ImageLoaderTools.hasToDownloadImage approves the URL, and each
 * requested URL is then stored as the ImageView's tag. The loading flag starts true and hides the
 * edit button until it is cleared.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaValue;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.ui.EZTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ProfileItemTopView implements ProfileItem {
	private User user;
	private CriteriaGroup descriptionCriterias;
	/**
	 * Starts true, so the edit button stays hidden until setLoading(false) is called.
	 */
	private boolean isLoading = true;

	public ProfileItemTopView(User user) {
		this.user = user;
	}

	@Override
	public int getType() {
		return 0;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public CriteriaGroup getDescriptionCriteriaGroup() {
		return descriptionCriterias;
	}

	/**
	 * Returns null rather than an empty list when no group is set; recycle checks for that.
	 */
	public ArrayList<Criteria> getDescriptionCriterias() {
		return descriptionCriterias != null ? descriptionCriterias.getCriterias() : null;
	}

	public void setDescriptionCriterias(CriteriaGroup criterias) {
		this.descriptionCriterias = criterias;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * The holder must be a TopViewHolder or the cast throws.
	 */
	@Override
	public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder viewHolder) {
		TopViewHolder topViewHolder = (TopViewHolder) viewHolder;
		View view = LayoutInflater.from(context).inflate(R.layout.profile_item_topview, parent, false);
		topViewHolder.tvPhotosCount = (TextView) view.findViewById(R.id.tv_photos_count);
		topViewHolder.tvPseudo = (TextView) view.findViewById(R.id.tv_pseudo);
		topViewHolder.tvAge = (TextView) view.findViewById(R.id.tv_age);
		topViewHolder.tvLocationName = (TextView) view.findViewById(R.id.tv_location_name);
		topViewHolder.tvLocationDistance = (TextView) view.findViewById(R.id.tv_location_distance);
		topViewHolder.tvCriterias = (TextView) view.findViewById(R.id.tv_criterias);
		topViewHolder.ivPictureBackground = (ImageView) view.findViewById(R.id.iv_picture_background);
		topViewHolder.ivPicture = (ImageView) view.findViewById(R.id.iv_picture);
		topViewHolder.tvFanIndicator = (EZTextView) view.findViewById(R.id.tv_fan_badge);
		topViewHolder.tvEditBtn = (EZTextView) view.findViewById(R.id.btn_edit);
		return view;
	}

	@Override
	public void recycle(final Context context, ProfileItemViewHolder viewHolder, boolean isEditMode, final ProfileAdapter.ProfileAdapterListener listener) {
		TopViewHolder topViewHolder = (TopViewHolder) viewHolder;

		topViewHolder.tvPhotosCount.setText(Integer.toString(user.getPhotos(true).size()));
		topViewHolder.tvPseudo.setText(user.getPseudo());
		// getQuantityString picks the quantity form from the age and also formats the age into it.
		topViewHolder.tvAge.setText(context.getResources().getQuantityString(R.plurals.year, user.getAge(), user.getAge()));
		// The location text is set only when a name exists; otherwise the view keeps whatever text
		// it already had.
		if (user.getLocationName() != null) {
			topViewHolder.tvLocationName.setText(user.getLocationName());
		}
		// Distance from the current user is shown only outside edit mode, prefixed by the
		// separator string.
		if (!isEditMode) {
			topViewHolder.tvLocationDistance.setText(context.getString(R.string.profile_distance_separator) + user.getStringDistanceFromCurrentUser(context, true));
		}

		// valuesString mirrors the spannable text only to track each tag's offsets: for tags "ab"
		// then "c", the first span covers 0 to 2, two spaces follow, and the second tag spans 4 to
		// 5.
		StringBuilder valuesString = new StringBuilder();
		SpannableStringBuilder valuesStringBuilder = new SpannableStringBuilder();
		if (getDescriptionCriterias() != null) {
			for (Criteria criteria : getDescriptionCriterias()) {
				for (CriteriaValue value : criteria.getSelectedValues()) {
					int start = valuesString.length();
					valuesString.append(value.getTagString(context, criteria));
					valuesStringBuilder.append(value.getTagString(context, criteria));
					// Tags without an image span stay plain text.
					ImageSpan displayImage = value.getTagDisplayImageSpan(context, criteria);
					if (displayImage != null) {
						valuesStringBuilder.setSpan(displayImage, start, valuesString.length(), 0);
					}
					// The two separating spaces go into both builders so their lengths stay equal
					// and later offsets still match.
					valuesStringBuilder.append("  ");
					valuesString.append("  ");
				}
			}
		}
		topViewHolder.tvCriterias.setText(valuesStringBuilder);

		if (user.hasDefaultPicture()) {
			// Both image sizes are capped at 500 pixels before the URL is built; for example, a
			// 720 px dimension requests 500.
			int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.profile_picture_background);
			if (imageWidth > 500) imageWidth = 500;
			String imageUrl = user.getDefaultPictureUrl(context, imageWidth).toString();
			// The placeholder is shown and the blurred load started only when the helper says this
			// URL still needs loading; the URL is then kept as the view's tag.
			if (ImageLoaderTools.hasToDownloadImage(topViewHolder.ivPictureBackground, imageUrl)) {
				topViewHolder.ivPictureBackground.setImageResource(user.getPlaceHolderResourceId(true));
				ImageLoader.getInstance().displayImage(imageUrl, topViewHolder.ivPictureBackground, ImageLoaderTools.getBlurImageOptions(context));
				topViewHolder.ivPictureBackground.setTag(imageUrl);
			}

			imageWidth = context.getResources().getDimensionPixelSize(R.dimen.profile_picture);
			if (imageWidth > 500) imageWidth = 500;
			imageUrl = user.getDefaultPictureUrl(context, imageWidth).toString();
			if (ImageLoaderTools.hasToDownloadImage(topViewHolder.ivPicture, imageUrl)) {
				topViewHolder.ivPicture.setImageResource(user.getPlaceHolderResourceId(false));
				ImageLoader.getInstance().displayImage(imageUrl, topViewHolder.ivPicture);
				topViewHolder.ivPicture.setTag(imageUrl);
			}
		} else {
			// Without a default picture, both views get placeholders and their URL tags are reset
			// to null.
			topViewHolder.ivPicture.setImageResource(user.getPlaceHolderResourceId(false));
			topViewHolder.ivPicture.setTag(null);
			topViewHolder.ivPictureBackground.setImageResource(user.getPlaceHolderResourceId(true));
			topViewHolder.ivPictureBackground.setTag(null);
		}

		if (isEditMode || user.getPhotos(true).size() > 0) {
			// make it clickable only if the default picture is accessible, or if we are in edit mode to access to create picture
			((View) topViewHolder.ivPictureBackground.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onClickOnTopView();
					}
				}
			});
		}

		// The fan badge is visible only if the user's PSC types include FANS; its state and icon
		// text are set either way.
		topViewHolder.tvFanIndicator.setVisibility(user.getPSCTypes().contains(PSC.Type.FANS) ? View.VISIBLE : View.GONE);
		topViewHolder.tvFanIndicator.setPscState(PSC.Type.FANS.getStateId());
		topViewHolder.tvFanIndicator.setText(PSC.Type.FANS.getIconName(context));
		// The edit button needs edit mode and a finished load; its click handler is set regardless
		// of visibility and checks the listener for null.
		topViewHolder.tvEditBtn.setVisibility(isEditMode && !isLoading() ? View.VISIBLE : View.GONE);
		topViewHolder.tvEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onClickOnTopViewEdit();
				}
			}
		});
	}

	/**
	 * Caches the header views found in inflate for reuse by recycle.
	 */
	static class TopViewHolder implements ProfileItemViewHolder {
		TextView tvPhotosCount;
		TextView tvPseudo;
		TextView tvAge;
		TextView tvLocationName;
		TextView tvLocationDistance;
		TextView tvCriterias;
		ImageView ivPictureBackground;
		ImageView ivPicture;
		EZTextView tvFanIndicator;
		EZTextView tvEditBtn;
	}
}
