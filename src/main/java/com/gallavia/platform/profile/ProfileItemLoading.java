/*
 * Profile list entry of type 3 that only inflates the profile_item_loading layout; it holds no
 * state and never touches the view holder it is given.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;

public class ProfileItemLoading implements ProfileItem {
	@Override
	public int getType() {
		return 3;
	}

	@Override
	public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder viewHolder) {
		View view = LayoutInflater.from(context).inflate(R.layout.profile_item_loading, parent, false);
		return view;
	}

	/**
	 * No data is set here, so the view stays exactly as inflated.
	 */
	@Override
	public void recycle(Context context, ProfileItemViewHolder viewHolder, boolean isEditMode, ProfileAdapter.ProfileAdapterListener listener) {
	}
}
