package com.gallavia.platform.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.R;

/**
 * Class representing a {@link ProfileItem} which shows the CNIL information layout, without any data to bind
 * 
 */
public class ProfileItemCNIL implements ProfileItem {
	   
    public ProfileItemCNIL() {
    }

    public int getType() {
        return 6;
    }

    @Override
    public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder holder) {
        // The holder is ignored; the adapter passes null for this item.
        View view = LayoutInflater.from(context).inflate(R.layout.profile_item_cnil, parent, false);

        return view;
    }

    /**
     * Nothing to bind; the adapter never calls this for CNIL rows.
     */
    @Override
    public void recycle(Context context, ProfileItemViewHolder holder, boolean isInEditMode, ProfileAdapter.ProfileAdapterListener listener) {
    	
    }
}
