/*
 * Represents one row of the activity list, built from a user-list JSON object. The constructor
 * reads four things from the object: the event type, the date in seconds, the first status string,
 * and a liked photo id that is looked up in the user's photos. createViewHolder inflates the row,
 * and onBindViewHolder fills every view of a recycled holder from the item's fields.
 * MyActivityEventType maps server type names to icon and colour resources.
 */
package com.gallavia.platform.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.ImageLoaderTools;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.userlist.UserListItem;
import com.gallavia.webservices.EZJson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyActivityItem extends UserListItem {
	/**
	 * These are the JSON keys read by the constructor.
	 */
	private final static String FIELD_TYPE = "item_activity_type";
	private final static String FIELD_DATE = "item_date";
	private final static String FIELD_MESSAGE = "status";
	private final static String FIELD_LIKED_PHOTO_ID = "item_picture_id";

	public enum MyActivityEventType {
		ProfileVisited("visit", R.string.icon_paperairplane, R.string.color_item_visit_background),
		KissSent("kiss", R.string.icon_heart, R.string.color_item_fanbox_background),
		PhotosLiked("picture_like", R.string.icon_heart, R.string.color_default),
		PhotoAuthGiven("picture_authorization", R.string.icon_unlock, R.string.color_default),
		/**
		 * None stands for an unknown type. It has a null name and 0 resource ids, so its icon and
		 * colour getters return null.
		 */
		None(null, 0, 0);

		public String webServiceName;
		public int resIconName;
		public int resColorName;
		MyActivityEventType(String webServiceName, int resIconName, int resColorName) {
			this.webServiceName = webServiceName;
			this.resIconName = resIconName;
			this.resColorName = resColorName;
		}
		
		/**
		 * The match ignores case, so "Picture_Like" gives PhotosLiked. A null value or no match
		 * returns defaultValue.
		 */
		public static MyActivityEventType getEventType(String value, MyActivityEventType defaultValue) {
			for (MyActivityEventType type : MyActivityEventType.values()) {
				// None has no web service name
				if (type.webServiceName != null && type.webServiceName.equalsIgnoreCase(value)) {
					return type;
				}
			}
			return defaultValue;
		}

		public String getColorName(Context context) {
			// An id of 0 means there is no resource, and null is returned instead of calling
			// getString(0).
			return resColorName != 0 ? context.getString(resColorName) : null;
		}

		public String getIconName(Context context) {
			return resIconName != 0 ? context.getString(resIconName) : null;
		}
	}

	/**
	 * This stays null when the JSON has no type field, and onBindViewHolder treats null like None.
	 */
	private MyActivityEventType mEventType;
	/**
	 * This stays null unless the date field is positive, and the date row is then hidden.
	 */
	private GregorianCalendar mEventDate;
	private String mEventMessage;
	private Photo mLikedPhoto;

	public MyActivityItem(User user, JSONObject listItem, String listName) {
		super(user, listItem, listName);
		// Extract activity information
		// Type
		String typeValue = EZJson.getString(listItem, FIELD_TYPE);
		if(typeValue != null) {
			setEventType(MyActivityEventType.getEventType(typeValue, MyActivityEventType.None));
		}
		// Date
		GregorianCalendar date = new GregorianCalendar();
		Long openDateLong = EZJson.getLong(listItem, FIELD_DATE);
		// A missing, zero or negative date leaves mEventDate null.
		if(openDateLong != null && openDateLong > 0) {
			// Date is in seconds (not milliseconds) since Jan 01 1970
			date.setTimeInMillis(openDateLong * 1000);
			setEventDate(date);
		}
		// Message
		JSONArray eventMessageArray = EZJson.getJSONArray(listItem, FIELD_MESSAGE);
		// Only the first element of the status array is used.
		if(eventMessageArray != null && eventMessageArray.length() > 0) {
			setEventMessage(EZJson.getStringInArrayOrNull(eventMessageArray, 0));
		}
		// Liked photo id
		Long likedPhotoId = EZJson.getLong(listItem, FIELD_LIKED_PHOTO_ID);
		if(likedPhotoId != null) {
			// Find the photo in the user's photo list
			for(Photo curPhoto : getUser().getPhotos(true)) {
				if(curPhoto.getId().equals(likedPhotoId)) {
					setLikedPhoto(curPhoto);
				}
			}
		}
	}
	
	public MyActivityEventType getEventType() {
		return mEventType;
	}

	public void setEventType(MyActivityEventType eventType) {
		mEventType = eventType;
	}

	public GregorianCalendar getEventDate() {
		return mEventDate;
	}

	public void setEventDate(GregorianCalendar eventDate) {
		mEventDate = eventDate;
	}

	public String getEventMessage() {
		return mEventMessage;
	}

	public void setEventMessage(String eventMessage) {
		mEventMessage = eventMessage;
	}

	public Photo getLikedPhoto() {
		return mLikedPhoto;
	}

	public void setLikedPhoto(Photo likedPhoto) {
		mLikedPhoto = likedPhoto;
	}

	public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		ViewGroup v  = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.myactivity_item, parent, false);
		return new MyActivityItemViewHolder(v);
	}
	
	/**
	 * Holders are recycled, so every view is set on each bind, including its visibility and the
	 * photo placeholder.
	 */
	public void onBindViewHolder(Context context, MyActivityItemViewHolder holder, final MyActivityAdapter.OnListItemClickListener listener) {
		// Name
		holder.tvPseudo.setText(mUser.getPseudo());
		// Age
		holder.tvAge.setText(String.format(context.getResources().getQuantityString(R.plurals.year, mUser.getAge()), mUser.getAge()));

		// Activity date
		GregorianCalendar eventDate = getEventDate(); 
		// The date row is hidden when there is no date. Otherwise it shows relative time, such as
		// "5 minutes ago", down to second granularity.
		holder.vgDateContainer.setVisibility(eventDate == null ? View.GONE : View.VISIBLE);
		if(eventDate != null) {
			holder.tvDate.setText(DateUtils.getRelativeTimeSpanString(eventDate.getTimeInMillis(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
		}

		// Activity message and icon
		MyActivityEventType eventType = getEventType();
		// The action row is hidden for a null or None type.
		if (eventType != null && eventType != MyActivityEventType.None) {
			holder.vgActionWrapper.setVisibility(View.VISIBLE);
			holder.tvActionIcon.setText(eventType.getIconName(context));
			holder.tvActionMessage.setText(getEventMessage());
			// Icon and message colors
			holder.tvActionIcon.setTextColorName(eventType.getColorName(context));
			holder.tvActionMessage.setTextColorName(eventType.getColorName(context));
		} else {
			holder.vgActionWrapper.setVisibility(View.GONE);
		}

		// Photo
		Photo photo;
		// The liked photo is shown in place of the user's default photo.
		if (getLikedPhoto() != null) {
			photo = getLikedPhoto();
		} else {
			photo = mUser.getDefaultPhoto(true);
		}
		if(photo != null) {
			int desiredImageHeight = context.getResources().getDimensionPixelSize(R.dimen.userlist_item_height_big);
			// The requested height is capped at 500 pixels, so a 600 px dimension asks for 500 and
			// a 320 px one asks for 320.
			String imageUrl = photo.getSizedUrl(context,
					desiredImageHeight > 500 ? 500 : desiredImageHeight).toString();
			// When the helper reports that the view needs this URL, the placeholder is shown, the
			// load starts, and the URL is stored as the view's tag.
			if(ImageLoaderTools.hasToDownloadImage(holder.ivPhoto, imageUrl)) {
				holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(true));
				ImageLoader.getInstance().displayImage(imageUrl, holder.ivPhoto);
				holder.ivPhoto.setTag(imageUrl);
			}
		} else {
			// With no photo, the other placeholder is used and the tag is cleared, so the view no
			// longer carries the previous row's URL.
			holder.ivPhoto.setImageResource(mUser.getPlaceHolderResourceId(false));
			holder.ivPhoto.setTag(null);
		}
		
		// Click listener
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClicked(MyActivityItem.this);
				}
			}
		});
	}
	
	/**
	 * Holds the row's child views, looked up once per inflated row.
	 */
	static class MyActivityItemViewHolder extends RecyclerView.ViewHolder {
		EZTextView tvPseudo;
		EZTextView tvAge;
		ImageView ivPhoto;
		ViewGroup vgActionWrapper;
		EZTextView tvActionIcon;
		EZTextView tvActionMessage;
		ViewGroup vgDateContainer;
		EZTextView tvDate;
		
		public MyActivityItemViewHolder(View v) {
			super(v);
			tvPseudo = (EZTextView) v.findViewById(R.id.tv_pseudo);
			tvAge = (EZTextView) v.findViewById(R.id.tv_age);
			ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);
			vgActionWrapper = (ViewGroup) v.findViewById(R.id.vg_action_wrapper);
			tvActionIcon = (EZTextView) v.findViewById(R.id.tv_action_icon);
			tvActionMessage = (EZTextView) v.findViewById(R.id.tv_action_message);
			vgDateContainer = (ViewGroup) v.findViewById(R.id.vg_date_wrapper);
			tvDate = (EZTextView) v.findViewById(R.id.tv_date);
		}
	}
}
