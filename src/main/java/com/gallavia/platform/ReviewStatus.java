/*
 * Review outcome of a photo, read by name from a server string in any letter case; unknown names
 * are logged and replaced by the caller's default.
 */
package com.gallavia.platform;

public enum ReviewStatus {
	APPROVED,
	PENDING,
	REJECTED;
	
	private static final String TAG = ReviewStatus.class.getSimpleName();
	
	public static ReviewStatus getStatus(String reviewStatus, ReviewStatus defaultValue) {
		ReviewStatus pa = defaultValue;
		try {
			pa = valueOf(reviewStatus.toUpperCase());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unknown ReviewStatus type : " + reviewStatus); //$NON-NLS-1$
		}
		return pa;
	}
}
