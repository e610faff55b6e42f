package com.gallavia.platform.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.Log;
import com.gallavia.platform.criteria.CriteriaGroup;

import java.util.Comparator;

/**
 * Interface representing a ProfileItem (to display in a list) representing a simple object with content, that has
 * to be inflated through a specific inflate method, and a recycle method to display data in it.
 * 
 */
public interface ProfileItem {
    /**
     * Upper bound for getType: every implementation must return a distinct value from 0 to 6.
     * Shown values are 1, 2, 5 and 6.
     */
    public static final int TYPE_COUNT = 7;

    /**
     * Called once per new row to build the view and fill the holder; recycle then rebinds data on
     * every display. Holder is null for items with nothing to bind.
     */
    public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder holder);

    public void recycle(Context context, ProfileItemViewHolder holder, boolean isInEditMode, ProfileAdapter.ProfileAdapterListener listener);

    int getType();
    
    /**
     * Comparator of ProfileItem sorting profile items as expected in the list
     * 
     */
    public static class ProfileItemComparator implements Comparator<ProfileItem> {
    	
    	@Override
    	public int compare(ProfileItem lhs, ProfileItem rhs) {
    		// Resulting order: TopView, Button, CNIL, Description, then criteria groups by
    		// ascending id, then Loading, with Search after them.
    		int result;
    		if(lhs != null && rhs != null){
    			if (lhs instanceof ProfileItemTopView || rhs instanceof ProfileItemTopView) {
    				result = lhs instanceof ProfileItemTopView ? -1 : 1;
    			} else if (lhs instanceof ProfileItemButton || rhs instanceof ProfileItemButton) {
    				result = lhs instanceof ProfileItemButton ? -1 : 1;
    			} else if (lhs instanceof ProfileItemCNIL || rhs instanceof ProfileItemCNIL) {
    				result = lhs instanceof ProfileItemCNIL ? -1 : 1;
    			} else if (lhs instanceof ProfileItemDescription || rhs instanceof ProfileItemDescription) {
    				result = lhs instanceof ProfileItemDescription ? -1 : 1;
    			} else if (lhs instanceof ProfileItemSearch || rhs instanceof ProfileItemSearch){
    				// Sign is reversed here so Search sorts after the remaining items.
    				result = lhs instanceof ProfileItemSearch ? 1 : -1;
    			} else if (lhs instanceof ProfileItemLoading || rhs instanceof ProfileItemLoading){
    				result = lhs instanceof ProfileItemLoading ? (rhs instanceof ProfileItemLoading ? 0 : 1) : -1;
    			} else if (lhs instanceof ProfileItemCriteriaGroup && rhs instanceof ProfileItemCriteriaGroup){
    				CriteriaGroup lhsGroup = ((ProfileItemCriteriaGroup)lhs).getGroup();
    				CriteriaGroup rhsGroup = ((ProfileItemCriteriaGroup)rhs).getGroup();
    				// Ascending by id, e.g. ids 3 and 7 give -4, so group 3 comes first.
    				result = lhsGroup.getId() - rhsGroup.getId();
    			} else {
    				Log.e("ProfileItem","Something is wrong with a profile item type, raised during sorting the items");
    				result = 0;
    			}
    		} else {
    			// Null items sort before non-null ones.
    			result = (lhs != null) ? 1 : -1;
    		}
    		
    		return result;
    	}
    }

    public interface ProfileItemViewHolder {
        
    }
}
