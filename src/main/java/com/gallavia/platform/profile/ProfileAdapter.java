/*
 * Supplies the rows and sticky headers of a profile list, in which each row is a ProfileItem that
 * builds its own view and binds its own data. The adapter only picks the item's concrete type,
 * calls inflate on first use and recycle on every bind, and passes the shared edit-mode flag and
 * listener to each item. The items list is the same object handed to the parent, and
 * notifyDataSetChanged sorts it in place, so callers add or change items and then call
 * notifyDataSetChanged. The top-view row gets header id 0 and all other rows get 1; the header
 * over the other rows is an action bar built from the user held by the item at position 0.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.ui.EZLinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter to fill the profile list with ProfileItems (see {@link ProfileItem})
 * 
 */
public class ProfileAdapter extends ArrayAdapter<ProfileItem> implements StickyListHeadersAdapter {
    private static final String TAG        = "ProfileAdapter";

    /**
     * This is the same list passed to super; getCount and getItem read it directly, and the sort
     * in notifyDataSetChanged reorders it in place for both.
     */
    private ArrayList<ProfileItem> mProfileItems;
    /**
     * Set once in the constructor; it is handed to every recycle call and, when true, replaces the
     * action header with a blank view.
     */
    private boolean              mIsInEditMode;
    /**
     * May stay null; every click handler in this file checks it before calling. It can be set
     * after construction because recycle and the header click handlers read the current value.
     */
    private ProfileAdapterListener       mListener;

    /**
     * Instantiate the list adapter given a list of ProfileItems, a context and a boolean to show if we are in edit mode
     * 
     * @param context Context to get resources values and strings
     * @param resource Id of the layout resource file (just to pass to parent, this class always inflate the right
     *            resource layout file)
     * @param items List of ProfileItem to instantiate parent
     * @param editMode Boolean telling the adapter in which mode the user is => True means I'm in edit mode and I can
     *            click on certain components to trigger actions, False means I'm in view mode and I can only access
     *            certain links in the layout
     */
    public ProfileAdapter(Context context, int resource, ArrayList<ProfileItem> items, boolean editMode) {
        super(context, resource, items);
        this.mProfileItems = items;
        this.mIsInEditMode = editMode;
    }

    public void setListener(ProfileAdapterListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mProfileItems.size();
    }

    @Override
    public ProfileItem getItem(int position) {
        return mProfileItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids refer to different items after a re-sort.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder stays null for CNIL, Loading and unknown items, and that null is what gets
        // stored in the view tag.
        ProfileItem.ProfileItemViewHolder holder = null;
        ProfileItem curProfileItem = getItem(position);

        // For a new view, the item inflates its layout and fills the holder's fields. A recycled
        // view reuses the holder kept in its tag, which relies on getItemViewType so that a
        // convertView only comes back for an item of the same type.
        if (convertView == null) {
            if (curProfileItem instanceof ProfileItemTopView) {
                ProfileItemTopView topViewItem = (ProfileItemTopView) curProfileItem;
                holder = new ProfileItemTopView.TopViewHolder();
                convertView = topViewItem.inflate(getContext(), parent, holder);
            } else if (curProfileItem instanceof ProfileItemCNIL) {
                ProfileItemCNIL cnilItem = (ProfileItemCNIL) curProfileItem;
                holder = null;
                // The CNIL layout has no bound data, so it needs no holder.
                convertView = cnilItem.inflate(getContext(), parent, (ProfileItem.ProfileItemViewHolder) null);
            } else if (curProfileItem instanceof ProfileItemButton) {
                ProfileItemButton buttonItem = (ProfileItemButton) curProfileItem;
                holder = new ProfileItemButton.ButtonViewHolder();
                convertView = buttonItem.inflate(getContext(), parent, holder);
            } else if (curProfileItem instanceof ProfileItemDescription) {
                ProfileItemDescription descriptionItem = (ProfileItemDescription) curProfileItem;
                holder = new ProfileItemDescription.DescriptionViewHolder();
                convertView = descriptionItem.inflate(getContext(), parent, holder);
            } else if (curProfileItem instanceof ProfileItemCriteriaGroup) {
                ProfileItemCriteriaGroup criteriaGroupItem = (ProfileItemCriteriaGroup) curProfileItem;
                holder = new ProfileItemCriteriaGroup.CriteriaViewHolder();
                convertView = criteriaGroupItem.inflate(getContext(), parent, holder);
            } else if (curProfileItem instanceof ProfileItemLoading) {
                ProfileItemLoading loadingItem = (ProfileItemLoading) curProfileItem;
                convertView = loadingItem.inflate(getContext(), parent, (ProfileItem.ProfileItemViewHolder) null);
            } else if (curProfileItem instanceof ProfileItemSearch) {
                ProfileItemSearch searchItem = (ProfileItemSearch) curProfileItem;
                holder = new ProfileItemSearch.SearchViewHolder();
                convertView = searchItem.inflate(getContext(), parent, holder); 
            } else {
                // An unknown item type is logged and gets an empty placeholder View, so the list
                // still renders.
                Log.e(TAG, "Something went wrong inflating view for item at : " + position + ", type of item is not known : " + curProfileItem.getClass());
                convertView = new View(getContext());
            }
            
            // Keeping the holder in the tag lets later binds of this view skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ProfileItem.ProfileItemViewHolder) convertView.getTag();
        }

        // Binding runs on every call, for new and recycled views alike. CNIL and Loading items
        // carry no data, so they are not rebound.
        if (curProfileItem instanceof ProfileItemTopView) {
            ProfileItemTopView topViewItem = (ProfileItemTopView) getItem(position);
            topViewItem.recycle(getContext(), holder, mIsInEditMode, mListener);
        } else if (curProfileItem instanceof ProfileItemButton) {
            ProfileItemButton itemButton = (ProfileItemButton) curProfileItem;
            itemButton.recycle(getContext(), holder, mIsInEditMode, mListener);
        } else if (curProfileItem instanceof ProfileItemDescription) {
            ProfileItemDescription itemDescription = (ProfileItemDescription) curProfileItem;
            itemDescription.recycle(getContext(), holder, mIsInEditMode, mListener);
        } else if (curProfileItem instanceof ProfileItemCriteriaGroup) {
            ProfileItemCriteriaGroup itemCriteriaGroup = (ProfileItemCriteriaGroup) curProfileItem;
            itemCriteriaGroup.recycle(getContext(), holder, mIsInEditMode, mListener);
        } else if (curProfileItem instanceof ProfileItemSearch) {
            ProfileItemSearch itemSearch = (ProfileItemSearch) curProfileItem;
            itemSearch.recycle(getContext(), holder, mIsInEditMode, mListener);
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        // A blank view is used in edit mode and for the top view's own header group (id 0);
        // otherwise the action bar is built.
        if (mIsInEditMode || getItem(position) instanceof ProfileItemTopView) {
            view = new View(getContext());
        } else {
            // The user comes from the item at position 0, because the comparator sorts the top
            // view ahead of every other item.
            User user = ((ProfileItemTopView) getItem(0)).getUser();
            if (user != null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.profile_actions, parent, false);
                
    			// These are the PSC types possible for the connected user. When the result is
    			// null, the inflated layout is returned with no text, state or listeners set.
    			ArrayList<PSC.Type> pscTypesAvailable = PSC.getPossibleTypesForUser(getContext(), ConnectedUser.getInstance(getContext()), null);
    			if(pscTypesAvailable != null){
    				// Set the text on chat button according to user gender:
    				View chatView = view.findViewById(R.id.btn_chat);
    				TextView tvChatBtnText = (TextView)chatView.findViewById(R.id.tv_btn_chat);
    				int targetText;
    				// FEMALE and COUPLE each get their own label, and every other gender value
    				// falls to the male label.
    				switch (user.getGender()) {
						case FEMALE:
							targetText = R.string.profile_chat_female;
							break;
						case COUPLE:
							targetText = R.string.profile_chat_couple;
							break;
						default:
							targetText = R.string.profile_chat_male;
							break;
					}
    				tvChatBtnText.setText(targetText);
    				chatView.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						if(mListener!= null){
    							mListener.onClickOnChat();
    						}		
    					}
    				});
    				

                    EZLinearLayout kissView = (EZLinearLayout)view.findViewById(R.id.btn_kiss);
                    // The kiss button shows whether the viewed user is already kissed.
                    kissView.setKissed(user.isKissed());
                    kissView.setOnClickListener(new View.OnClickListener() {						
    					@Override
    					public void onClick(View v) {
                            if(mListener != null){
                                mListener.onClickOnKiss();
                            }
    					}				
    				});
    				
                    View moreView = view.findViewById(R.id.btn_more);
                    moreView.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
                            if(mListener != null){
                                // The more button's own view is passed so the listener can anchor
                                // to it.
                                mListener.onClickOnMore(moreView);
                            }
    					}
    				});

                    // If the FANBOX is in the list:
                    EZLinearLayout selectionView = (EZLinearLayout)view.findViewById(R.id.btn_selection);
                    // The selection button is shown only when WOMAN_FAVORITES is possible for the
                    // connected user. Its state shows whether the viewed user already carries that
                    // type, and a null state clears it.
                    if(pscTypesAvailable.contains(PSC.Type.WOMAN_FAVORITES)){
                        selectionView.findViewById(R.id.btn_selection).setVisibility(View.VISIBLE);
                        if(user.getPSCTypes().contains(PSC.Type.WOMAN_FAVORITES)){
                            selectionView.setPscState(PSC.Type.WOMAN_FAVORITES.getStateId());
                            ((TextView)selectionView.findViewById(R.id.tv_selection)).setText(R.string.profile_fanbox);
                        }else{
                            selectionView.setPscState(null);
                        }
                        selectionView.setOnClickListener(new View.OnClickListener() {						
                            @Override
                            public void onClick(View v) {
                                if(mListener != null){
                                    mListener.onClickOnSelection();
                                }
                            }
                        });
                    }
    				
    				// If the FAVORITES is in the list:
    	            EZLinearLayout bookmarkView = (EZLinearLayout)view.findViewById(R.id.btn_bookmark);
    				// The bookmark button follows the same rule for FAVORITES, without the label
    				// change.
    				if(pscTypesAvailable.contains(PSC.Type.FAVORITES)){
                        bookmarkView.findViewById(R.id.btn_bookmark).setVisibility(View.VISIBLE);
                        if(user.getPSCTypes().contains(PSC.Type.FAVORITES)){
                            bookmarkView.setPscState(PSC.Type.FAVORITES.getStateId());
                        }else{
                            bookmarkView.setPscState(null);
                        }
                        bookmarkView.setOnClickListener(new View.OnClickListener() {						
                            @Override
                            public void onClick(View v) {
                                if(mListener != null){
                                    mListener.onClickOnBookmark();
                                }
                            }
                        });
    				}
    			}
            } else {
                // With no user on the top item, the header is blank.
                view = new View(getContext());
            }
        }

        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // There are only two header groups, so every row after the top view shares one sticky
        // header.
        return (this.getItem(position) instanceof ProfileItemTopView) ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Types come from each item: for example, Description returns 1, CriteriaGroup 2, Button 5
        // and CNIL 6. ListView needs each value to be in 0 to getViewTypeCount() - 1.
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // This is 7, so each item type must return a value from 0 to 6.
        return ProfileItem.TYPE_COUNT;
    }

    @Override
    public void notifyDataSetChanged() {
        // The sort runs before the parent notifies, so rows are re-requested in this order: top
        // view, button, CNIL, description, criteria groups by ascending id, loading, then search.
        Collections.sort(mProfileItems, new ProfileItem.ProfileItemComparator());
        super.notifyDataSetChanged();
    }
    
    /**
     * Listener interface that should be implemented in calling activities, to implement actions to be
     * triggered in events in the adapter (and potentially attached sub elements through {@link ProfileItem}
     * 
     * 
     */
    public interface ProfileAdapterListener {
        public void onClickOnTopView();

        public void onClickOnTopViewEdit();

        public void onClickOnDescriptionEdit();

        public void onClickOnBaseSearchEdit();

        public void onClickOnSearchCriteriasEdit();

        /**
         * Receives the group whose edit button was tapped.
         */
        public void onClickOnCriteriaEdit(CriteriaGroup group);
        
        public void onClickOnChat();
        
        public void onClickOnKiss();

        public void onClickOnSelection();
        
        public void onClickOnBookmark();

        /**
         * Receives the tapped more button, for use as an anchor.
         */
        public void onClickOnMore(View v);
    }
}
