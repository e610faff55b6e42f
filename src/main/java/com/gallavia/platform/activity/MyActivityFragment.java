/*
 * Shows the user's own activity list: visits, kisses, liked photos and photo authorizations,
 * picked through a bar of filter buttons. Each filter ties a button id, a web service route and an
 * action bar title together. As a UserListFragment, it supplies the route, layout manager, adapter
 * and page parser. Changing the filter clears the shared item list, notifies the adapter and calls
 * onRefresh, and getRoute then reads the new filter. A tapped row opens either a picture or a
 * profile through MainActivity.
 */
package com.gallavia.platform.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.platform.userlist.UserListFragment;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyActivityFragment extends UserListFragment implements MyActivityAdapter.OnListItemClickListener {
	private final static String TAG = MyActivityFragment.class.getName();
	
	/**
	 * The root view is kept so getIconName and setSelectedFilter can find the filter buttons. It
	 * is null until onCreateView runs.
	 */
	View mView;
	/**
	 * getRoute reads this field, so it decides which endpoint the list is loaded from.
	 */
	MyActivityFilter mCurFilter = MyActivityFilter.All;
	/**
	 * It is set only in createLayoutManager, which must run before any of the visible-position
	 * getters below.
	 */
	LinearLayoutManager mLayoutManager;
	
	/**
	 * initFilterBar walks values(), so each constant needs a button with its btnResId in
	 * myactivity_layout.
	 */
	enum MyActivityFilter {
		All(R.id.btn_filter_all, Route.RouteEnum.ListActivity, R.string.menu_activity),
		VisitedProfiles(R.id.btn_filter_visited_profiles, Route.RouteEnum.ListVisitedProfiles, R.string.myactivity_visited_profiles_title),
		KissSent(R.id.btn_filter_kiss_sent, Route.RouteEnum.ListKissed, R.string.myactivity_kiss_sent_title),
		LikedPhotos(R.id.btn_filter_liked_photos, Route.RouteEnum.ListPictureLiked, R.string.myactivity_liked_photos_title),
		GivenPhotoAuth(R.id.btn_filter_photo_auth, Route.RouteEnum.ListPictureAuthGiven, R.string.myactivity_given_picture_auth_title);

		public int btnResId;
		public Route.RouteEnum routeEnum;
		public int titleResId;
		MyActivityFilter(int btnId, Route.RouteEnum route, int titleResId) {
			this.btnResId = btnId;
			this.routeEnum = route;
			this.titleResId = titleResId;
		}
		
		public String getTitle(Context context) {
			return context.getString(titleResId);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.myactivity_layout, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Init menu filter bar
    	initFilterBar(view);

    	// On first creation only
    	if (!isLoaded()) {
    		// When the fragment was already loaded and only its view is recreated, the previous
    		// filter is kept, so the selection survives.
    		mCurFilter = MyActivityFilter.All;
    	}
    	// Reset selected filter
    	setSelectedFilter(mCurFilter, true);
    	
    	// mCurFilter is settled before the superclass runs, so any getRoute call made from there
    	// sees the restored filter.
    	super.onViewCreated(view, savedInstanceState);
    }
    
	// ****************************************************************
	//               ========= BaseFragment =========
	// ****************************************************************
	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	@Override
	public boolean keepInMemory() {
		return false;
	}

	@Override
	public String getShortCutName() {
		// parseUserPage passes this null as the list name of every item.
		return null;
	}

	// ****************************************************************
	//                ========= UserListFragment =========
	// ****************************************************************
	@Override
	protected int getNextPageThreshold() {
		return 1;
	}
	
	@Override
	public Route getRoute() {
		// A new Route is built on each call from the current filter, so a refresh after
		// changeFilter hits the new filter's endpoint.
		return new Route(mCurFilter.routeEnum);
	}
	
	@Override
	protected String getIconName(Context context) {
		// Uses the visible text of the current filter's button, which needs mView to be inflated.
		return ((EZTextView)mView.findViewById(mCurFilter.btnResId)).getText().toString();
	}

	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		return mLayoutManager;
	}

	@Override
	protected int getFirstVisibleItemPosition() {
		return mLayoutManager.findFirstVisibleItemPosition();
	}

	@Override
	protected int getLastVisibleItemPosition() {
		return mLayoutManager.findLastVisibleItemPosition();
	}

	@Override
	protected int getLastCompletelyVisibleItemPosition() {
		return mLayoutManager.findLastCompletelyVisibleItemPosition();
	}

	@Override
	protected RecyclerView.Adapter getAdapter(ArrayList<PaginatedListItem> items) {
		// The fragment passes itself as the listener, so row taps reach onItemClicked.
		return new MyActivityAdapter(getActivity(), items, this);
	}

	@Override
	protected ArrayList<PaginatedListItem> parseUserPage(Context context, JSONArray pageResults) {
		// Create items from JSON results
		ArrayList<PaginatedListItem> items = new ArrayList<PaginatedListItem>();
		// A null context returns an empty list. A result that is not a JSON object, or that gives
		// no User, is skipped. For example, 3 results with one bad entry give 2 items.
		if(context != null) {
			for (int i = 0; i < pageResults.length(); i++) {
				JSONObject userJson = EZJson.getJSONObject(pageResults, i);
				if(userJson != null) {
					User user = User.createUserFromUserListRoute(context, userJson);
					if(user != null) {
						String listName = getShortCutName();
						items.add(new MyActivityItem(user, userJson, listName));
					}
				}
			}
		}
		return items;
	}

	// ****************************************************************
	//               ========= Change filter =========
	// ****************************************************************
	/**
	 * @param view	Parent view, containing filter view children
	 */
	private void initFilterBar(@NonNull View view) {
		// Each listener captures its own filter constant but reads mCurFilter at click time, so
		// the button selected at that moment is the one unselected.
		for (final MyActivityFilter filter : MyActivityFilter.values()) {
			EZTextView btnFilter = ((EZTextView)view.findViewById(filter.btnResId));
			btnFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the filter that is already selected still clears the list and
					// reloads it.
					changeFilter(mCurFilter, filter);
				}
			});
		}
	}	
	
	/**
	 * Only selecting a filter updates the title, and the cast requires the host activity to be a
	 * MainActivity.
	 */
	private void setSelectedFilter(@NonNull MyActivityFilter filter, boolean selected) {
		((EZTextView)mView.findViewById(filter.btnResId)).setSelectedState(selected);
		if (selected) {
			((MainActivity)getActivity()).setActionBarTitle(filter.getTitle(getActivity()));
		}
	}
	
	/**
	 * The order matters here. The old filter is unselected, the new one selected, and mCurFilter
	 * is updated before the list is cleared, so onRefresh loads through the new route.
	 */
	private void changeFilter(@Nullable MyActivityFilter filterFrom, @NonNull MyActivityFilter filterTo) {
		// Unselect previous if any
		if (filterFrom != null) {
			setSelectedFilter(filterFrom, false);
		}
		// Select new one
		setSelectedFilter(filterTo, true);
		// Request data for selected filter
		mCurFilter = filterTo;
		// Clearing and notifying first makes the old filter's rows disappear at once.
		mItems.clear();
    	mUserListAdapter.notifyDataSetChanged();
		onRefresh();
	}

	// ****************************************************************
	//               ========= Item click =========
	// ****************************************************************
	@Override
	public void onItemClicked(MyActivityItem item) {
		// Communicate with main activity
		MainActivity activity = (MainActivity) getActivity();
		// The activity is null when the fragment is detached, and the tap is then ignored.
		if(activity != null) {
			// A picture opens only under LikedPhotos when the liked photo was resolved. A
			// liked-photo row whose id matched none of the user's photos opens the profile
			// instead.
			if(mCurFilter == MyActivityFilter.LikedPhotos && item.getLikedPhoto() != null) {
				activity.requestDisplayUserPicture(item.getUser(), item.getLikedPhoto().getId());
			} else {
				activity.requestDisplayUserProfile(item.getUser());
			}
		}
	}
}
