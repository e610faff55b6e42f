/*
 * Holds one photo as read from a server JSON object: id, hash, access level and review status,
 * plus like data that callers fill in. Photo URLs are built through Route, and compareTo orders
 * photos by access, then review status, then id.
 */
package com.gallavia.platform;

import android.content.Context;
import android.support.annotation.NonNull;

import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class Photo implements Comparable<Photo> {
	public static final String FIELD_ACCESS = "access";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_HASH = "hash";
	private String descriptionText;
	private PhotoAccess access;
	private ReviewStatus reviewStatus; 
	private String hash;
	private Long id;
	private boolean isLikedByConnectedUser;
	private ArrayList<Long> likedByUserIds;
	
	public Photo(EZJson jSonPhoto) {
		parseFromUser(jSonPhoto);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public void setDescriptionText(String descriptionText) {
		this.descriptionText = descriptionText;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public PhotoAccess getAccess() {
		return access;
	}

	public void setAccess(PhotoAccess access) {
		this.access = access;
	}

	public ReviewStatus getReviewStatus() {
		return reviewStatus;
	}

	public void setReviewStatus(ReviewStatus reviewStatus) {
		this.reviewStatus = reviewStatus;
	}

	public URL getUrl(Context context) {
		Route photoRoute = new Route().createPictureRoute(this);
		return photoRoute.getUrl(context);
	}
	
	public URL getSizedUrl(Context context, int size) {
		Route photoRoute = new Route().createPictureSizedRoute(context, this, size);
		return photoRoute.getUrl(context);
	}

	public boolean isLikedByConnectedUser() {
		return isLikedByConnectedUser;
	}

	public void setLikedByConnectedUser(boolean isLikedByConnectedUser) {
		this.isLikedByConnectedUser = isLikedByConnectedUser;
	}

	/**
	 * With createList false this returns null when no likes were ever set; addLikedByUserId passes
	 * true so it always has a list to add to.
	 */
	public ArrayList<Long> getLikedByUserIds(boolean createList) {
		if (createList && likedByUserIds == null) {
			likedByUserIds = new ArrayList<Long>();
		}
		return likedByUserIds;
	}

	public void setLikedByUserIds(ArrayList<Long> likedByUserIds) {
		this.likedByUserIds = likedByUserIds;
	}

	public void addLikedByUserId(Long userId) {
		getLikedByUserIds(true).add(userId);
	}

	public boolean isPrivate() {
		return access == PhotoAccess.PRIVATE || access == PhotoAccess.CENSORED;
	}

	public boolean hasPassedReview() {
		return reviewStatus == ReviewStatus.APPROVED;
	}
	
	/**
	 * A photo shows only once approved, and a private or censored one also needs currentUser to
	 * hold picture authorization; a PENDING private photo stays hidden either way.
	 */
	public boolean isVisible(User currentUser) {
		return hasPassedReview() && (!isPrivate() || currentUser.hasPictureAuthGranted());
	}

	/**
	 * DEFAULT access sorts ahead of every other access value, and equal values tie. Any two
	 * different non-DEFAULT values also tie, so review status then decides in its declared order
	 * APPROVED, PENDING, REJECTED, and the id decides last.
	 */
	@Override
	public int compareTo(@NonNull Photo another) {
		return new CompareToBuilder()
			.append(getAccess(), another.getAccess(),
				new Comparator<PhotoAccess> () {
					@Override
					public int compare(PhotoAccess lhs, PhotoAccess rhs) {
						if (lhs == PhotoAccess.DEFAULT) {
							return -1;
						} else if (rhs == PhotoAccess.DEFAULT) {
							return 1;
						} else {
							return 0;
						}
					}
				})
			.append(getReviewStatus(), another.getReviewStatus())
			.append(getId(), another.getId())
			.toComparison();
	}
	
	/**
	 * Each access level carries the parameter value the web service takes to set it, which is
	 * separate from the constant name used when parsing.
	 */
	public enum PhotoAccess {
		DEFAULT("setDefault"),
		ALL("setPublic"),
		PRIVATE("setPrivate"),
		CENSORED("");

		private static final String TAG = "PhotoAccess";
		
		private PhotoAccess(String webserviceParamValue) {
			mWebserviceParamValue = webserviceParamValue;
		}
		
		/**
		 * Parses by constant name, not by web service value: "private" gives PRIVATE, while a name
		 * that is not a constant, such as "setPrivate", is logged and yields defaultValue.
		 */
		public static PhotoAccess getPhotoAccess(String photoAccess, PhotoAccess defaultValue) {
			PhotoAccess pa = defaultValue;
			try {
				pa = valueOf(photoAccess.toUpperCase());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Unknown PhotoAccess type : " + photoAccess); //$NON-NLS-1$
			}
			return pa;
		}
		
		public String getWebserviceParamValue() {
			return mWebserviceParamValue;
		}

		private String mWebserviceParamValue;
	};
	
	/**
	 * An unknown access value falls back to DEFAULT and an unknown status to PENDING, so a photo
	 * with an unknown status is never treated as approved.
	 */
	public void parseFromUser(EZJson jSon) {
		setId(jSon.getLongOrNull("id"));
		setAccess(PhotoAccess.getPhotoAccess(jSon.getString(FIELD_ACCESS), PhotoAccess.DEFAULT));
		setHash(jSon.getString(FIELD_HASH));
		setReviewStatus(ReviewStatus.getStatus(jSon.getString(FIELD_STATUS), ReviewStatus.PENDING));
	}
}
