package com.gallavia.platform.userlist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.NoResultView;
import com.gallavia.platform.ui.paginatedlist.PaginatedListAdapterHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListHelper;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * @brief An abstract classe for user list.
 * A user list permits to display paginated list of user within a recycler view according to a passed route.
 * In order to implement this, user have to override with its own display.
 */
public abstract class UserListFragment extends MainFragment implements PaginatedListHelper.PaginatedListHelperListener, PaginatedListAdapterHelper.PaginatedListAdapterListener,
        SwipeRefreshLayout.OnRefreshListener, UserManager.UserChangedListener
{
    /**
     * The adapter use to manage user list.
     */
    protected RecyclerView.Adapter mUserListAdapter;
    /**
     * The layout manager use to manage user list drawing.
     */
    RecyclerView.LayoutManager mLayoutManager;

    ViewGroup mErrorContainer;
    /**
     * The recycler view used to display user list.
     */
    protected RecyclerView mRecyclerView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Helper for paginated list management.
     */
    PaginatedListHelper mPaginatedListHelper;
    /**
     * The array containing user elements.
     */
    protected ArrayList<PaginatedListItem> mItems;

    /**
     * A boolean indicating if reload must be done immediately.
     */
    private boolean mForceReloadAsap;

    /**
     * The default route associated to the list.
     * It will be packaged with active user information before making the request.
     *
     * @return a route
     */
    @Override
    public abstract Route getRoute();

    /**
     * If the paginated helper does not exist yet, onRefresh does nothing, so forceReload(true)
     * before the first view creation has no effect. Only forceReload(false) defers the reload.
     */
    @Override
    public void forceReload(boolean now)
    {
        // reload now ?
        if (now)
        {
            // reload
            onRefresh();
        }
        else
        {
            // force reload when view will be created
            mForceReloadAsap = true;
        }
    }

    /**
     * Registration here is paired with the unregister in onDestroy, not onDestroyView, so user
     * events keep arriving while only the view is gone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // register to user events
        UserManager.getInstance().register(UserListFragment.this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // get error container
        mErrorContainer = (ViewGroup) view.findViewById(R.id.vg_error_container);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_userlist);
        // get recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_userlist);
        // All three views are required. Every later step and callback relies on them, so a layout
        // without them fails here rather than later.
        if((mErrorContainer == null) || (mSwipeRefreshLayout == null) || (mRecyclerView == null))
        {
            throw new UnsupportedOperationException("Bad layout : To extend UserListFragment you must have a specific layout, see R.layout.userlist_layout.xml for a default layout to include.");
        }

        // get or init paginated list
        if(!super.isLoaded())
        {
            // init paginated list
            mItems = new ArrayList<>();
            // The helper, the adapter and the fragment all share this one mItems list. Items must
            // be added or removed through it, and then the matching notify call must be made.
            mPaginatedListHelper = new PaginatedListHelper(getActivity(), mItems, this);

            // init adapter
            mUserListAdapter = getAdapter(mItems);

            // set adapter to recycler view
            mRecyclerView.setAdapter(mUserListAdapter);

            // init paginated list
            mPaginatedListHelper.init();
        }
        else
        {
            // set adapter to recycler view
            mRecyclerView.setAdapter(mUserListAdapter);
        }

        // init layout manager
        mLayoutManager = createLayoutManager();
        // set layout manger to recycler view
        mRecyclerView.setLayoutManager(mLayoutManager);

        // set swipe layout refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // listen to scroll event
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // if we reached bottom of the list
                if(isScrolledToBottom())
                {
                    // try to load next page
                    mPaginatedListHelper.requestNextPage();
                }
            }
        });

        // if list was already loaded and displayed
        if(super.isLoaded())
        {
            // remove blocked users
            TreeMap<Integer, PaginatedListItem> blockedUsers = new TreeMap<>();
            User user;
            PaginatedListItem item;
            // Keys are the positions the blocked items held before removal.
            for(int iItems = 0; iItems < mItems.size(); ++iItems)
            {
                item = mItems.get(iItems);
                if(item instanceof UserListItem)
                {
                    user = ((UserListItem) item).getUser();
                    if(user.isBlocked())
                    {
                        blockedUsers.put(iItems, item);
                    }
                }
            }
            // remove blocked users but keeping blocked user position as last state (this will be used when removing the item from adapter)
            boolean modified = mItems.removeAll(blockedUsers.values());
            if(modified && mUserListAdapter != null)
            {
                // notify adapter that users synchronized are removed but at correct index
                for(Integer index : blockedUsers.descendingKeySet())
                {
                    mUserListAdapter.notifyItemRemoved(index);
                }
            }
            // restore paginated list
            mPaginatedListHelper.restore();
        }

        // if reload must be done immediately
        if(mForceReloadAsap)
        {
            // reload
            onRefresh();
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        // remove all scroll listeners
        if(mRecyclerView != null)
        {
            // The scroll listener added in onViewCreated is dropped with the view, so a recreated
            // view registers only its own listener.
            mRecyclerView.clearOnScrollListeners();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // unregister to user events
        UserManager.getInstance().unregister(UserListFragment.this);
        super.onDestroy();
    }

    /**
     * Is the recycler view scrolled to bottom ?
     * This will permit to know when to load next page in order to make infinite scroll happen.
     *
     * @return true if user have scrolled and is near the end of the list
     */
    protected boolean isScrolledToBottom()
    {
        // if we scrolled to bottom, try to load next page
        int last = getLastCompletelyVisibleItemPosition();
        // For example, with 40 items and a threshold of 5, the next page is requested once the
        // last fully visible position is 34 or more. Loading or error items count toward the size.
        return (last >= (mItems.size() - 1 - getNextPageThreshold()));
    }

    /**
     * Create a new item in the list by parsing received user json by this fragment.
     *
     * @param context  the context
     * @param userJson the source json
     * @return a list item
     */
    protected abstract ArrayList<PaginatedListItem> parseUserPage(Context context, JSONArray userJson);

    /**
     * Duplicates are found by User reference identity through listContains, so a user already in
     * the list as the same object is skipped. A null page from parseUserPage adds nothing.
     */
    @Override
    public void parsePage(Context context, JSONArray pageResults)
    {
        // get new items to add to existing list
        ArrayList<PaginatedListItem> newItems = parseUserPage(context, pageResults);
        if(newItems != null)
        {
            // only add item which are not already added
            for(PaginatedListItem item : newItems)
            {
                if(item instanceof UserListItem)
                {
                    if(listContains(((UserListItem)item).getUser()) == null)
                    {
                        mItems.add(item);
                    }
                }
                else
                {
                    // always add other items
                    mItems.add(item);
                }

            }
        }
    }

    /**
     * The flag is cleared only when a reload actually runs. If the helper is still null, a pending
     * forced reload stays pending.
     */
    @Override
    public void onRefresh()
    {
        // if paginated list is initialized
        if(mPaginatedListHelper != null)
        {
            // reset force reloading
            mForceReloadAsap = false;
            // real reload
            mPaginatedListHelper.reload();
        }
    }

    @Override
    public void onRetryClicked()
    {
        // force reload
        mPaginatedListHelper.reload();
    }

    /**
     * Nothing is shown if the fragment is detached or the view has not been created yet.
     */
    @Override
    public void showNoResult(String optionalMessage)
    {
        Context context = getActivity();
        if((context != null) && (mErrorContainer != null))
        {
            // remove view has we want to reset this container every time
            mErrorContainer.removeAllViews();
            new NoResultView(getActivity(), mErrorContainer, optionalMessage, getIconName(context), new NoResultView.NoResultViewListener()
                    {
                        @Override
                        public void onButtonPressed(ViewGroup parentView, View noResultView)
                        {
                            // retry now
                            mPaginatedListHelper.reload();
                        }
                    }
            );
            // make container visible
            mErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideNoResult()
    {
        // no result hidding is same as error hidding
        hideError();
    }

    @Override
    public void onDataSetChanged()
    {
        if(mUserListAdapter != null)
        {
            mUserListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemsInserted(int positionStart, int itemCount)
    {
        if(mUserListAdapter != null)
        {
            mUserListAdapter.notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public void onItemsRemoved(int positionStart, int itemCount)
    {
        if(mUserListAdapter != null)
        {
            mUserListAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    @Override
    public void showReload()
    {
        if(mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideReload()
    {
        if(mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showError(String optionalMessage)
    {
        Context context = getActivity();
        if((context != null) && (mErrorContainer != null))
        {
            // remove view has we want to reset this container every time
            mErrorContainer.removeAllViews();
            new ErrorView(getActivity(), mErrorContainer, optionalMessage, new ErrorView.ErrorViewListener()
                    {
                        @Override
                        public void onRetryPressed(ViewGroup parentView, View errorView)
                        {
                            mPaginatedListHelper.reload();
                        }
                    }
            );
            // make container visible
            mErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideError()
    {
        if(mErrorContainer != null)
        {
            // remove view has we want to reset this container every time
            mErrorContainer.removeAllViews();
            // hide container
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The same map is changed and returned. Each request asks for 20 items per page.
     */
    @Override
    public EasyMap addAdditionalParams(EasyMap other)
    {
        // add user list necessary parameters
        other.put("itemPerPage", 20);
        return other;
    }

    /**
     * Give the threshold to use to catch the event to load next page.
     *
     * @return the number of items before the end of the list
     */
    protected abstract int getNextPageThreshold();

    /**
     * Get the position of the first visible item.
     *
     * @return the position
     */
    protected abstract int getFirstVisibleItemPosition();

    /**
     * Get the position of the last fully visible item.
     *
     * @return the position
     */
    protected abstract int getLastCompletelyVisibleItemPosition();

    /**
     * Get the position of the last visible item.
     *
     * @return the position
     */
    protected abstract int getLastVisibleItemPosition();

    /**
     * Create the layout manager corresponding to the list implementation.
     *
     * @return the layout manager for pagination
     */
    protected abstract RecyclerView.LayoutManager createLayoutManager();

    /**
     * Get the adapter corresponding to the list implementation.
     *
     * @return the adapter for pagination
     */
    protected abstract RecyclerView.Adapter getAdapter(ArrayList<PaginatedListItem> items);

    /**
     * Get icon to use in navigation associated to this user list (use for no result component to display an icon).
     *
     * @param context the context
     * @return the icon name
     */
    protected abstract String getIconName(Context context);

    /**
     * Adapter updates must happen on the UI thread, so the work is posted there. If the fragment
     * is detached, the event is dropped.
     */
    @Override
    public void onLocationChanged(final User user)
    {
        // a user location changed
        Activity activity = getActivity();
        if(activity != null)
        {
            // run on ui thread
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // refresh correct item
                    if(mUserListAdapter != null)
                    {
                        // The connected user may appear in several items, and listContains finds
                        // only the first match. So the whole range is refreshed instead.
                        if(user instanceof ConnectedUser)
                        {
                            // refresh all items =>  connected user is in list more than once
                            mUserListAdapter.notifyItemRangeChanged(0, mItems.size());
                        }
                        else if(isVisible(user))
                        {
                            mUserListAdapter.notifyItemChanged(listContains(user));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onOnlineStatusChanged(final User user)
    {
        // a user online status changed
        Activity activity = getActivity();
        if(activity != null)
        {
            // run on ui thread
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // refresh correct item
                    if((mUserListAdapter != null) && isVisible(user))
                    {
                        mUserListAdapter.notifyItemChanged(listContains(user));
                    }
                }
            });
        }
    }

    @Override
    public void onBlocked(final User user)
    {
        // a user blocked changed
        Activity activity = getActivity();
        if(activity != null)
        {
            // run on ui thread
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The lookup runs on the UI thread, so the index matches the list at the
                    // moment of removal.
                    Integer index = listContains(user);
                    // refresh correct item
                    if((mUserListAdapter != null) && (index != null))
                    {
                        // remove blocked user from list
                        mItems.remove((int) index);
                        mUserListAdapter.notifyItemRemoved(index);
                    }
                }
            });
        }
    }

    /**
     * Is given user visible on screen ?
     *
     * @param user the user to test
     * @return true if user is visible, false if it has to be refreshed or does not exist
     */
    private boolean isVisible(User user)
    {
        if((mItems != null) && (mLayoutManager != null))
        {
            Integer index;
            if((mItems.size() > 0) && ((index = listContains(user)) != null))
            {
                if(mUserListAdapter != null)
                {
                    PaginatedListItem listItem;
                    if((index != null) && ((listItem = mItems.get(index)) instanceof UserListItem) && (((UserListItem) listItem).getUser() == user))
                    {
                        // check if first or last item are visible
                        return !((index < getFirstVisibleItemPosition()) || (index > getLastVisibleItemPosition()));
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does list contains this referenced user ?
     *
     * @param user the user
     * @return its position in list if contains, null otherwise
     */
    protected Integer listContains(User user)
    {
        if((mItems != null) && (mItems.size() > 0))
        {
            PaginatedListItem listItem;
            for(int iItem = 0; iItem < mItems.size(); ++iItem)
            {
                if(((listItem = mItems.get(iItem)) instanceof UserListItem) && (((UserListItem) listItem).getUser() == user))
                {
                    // return index
                    return iItem;
                }
            }
        }
        return null;
    }
}
