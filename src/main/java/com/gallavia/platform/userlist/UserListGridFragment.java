/*
 * Shows a paged list of users in a two-column staggered grid and handles taps on each cell's
 * picture, kiss and chat controls. Subclasses supply the route, shortcut name and icon. Each page
 * of JSON results is turned into grid items by parseUserPage, and a single adapter is created and
 * reused. A kiss request is sent to the server and the user's kissed flag is flipped at once;
 * onWebResult flips it back if the transport or the server reports failure. The fragment registers
 * with UserManager in onCreate, unregisters in onDestroy, and keeps its root view across view
 * recreation.
 */
package com.gallavia.platform.userlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.location.UserLocation;
import com.gallavia.platform.tools.PermissionTools;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UserListGridFragment extends UserListFragment implements WebServices.WebServicesCallbacks, UserListGridAdapter.OnListItemClickListener {
    /**
     * Carries the user a kiss request was sent for, so the web callback can find whose kissed flag
     * to revert.
     */
    private class UserListCallerExtras extends CallerExtras {
        public User user;

        private UserListCallerExtras(User user) {
            this.user = user;
        }
    }

    ;

    /**
     * Request parameter that holds the id of the user being kissed.
     */
    private static final String PARAM_KISS_USER_ID_TO = "userIdTo";

    /**
     * Kept so the visible-position methods can query each span; null until createLayoutManager
     * runs.
     */
    StaggeredGridLayoutManager mLayoutManager;
    /**
     * Inflated once and reused whenever the fragment's view is recreated.
     */
    View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UserManager.getInstance().register(this);

        // On grant, every cell is redrawn because the distance text shown in each cell depends on
        // the current location.
        UserLocation.handleLocationPermissionRequest((BaseActivity) getActivity(),
                getString(R.string.permission_location_explanation_userlist),
                new PermissionTools.PermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The adapter may not exist yet if permission is granted before the first
                        // page is built.
                        if (UserListGridFragment.this.mUserListAdapter != null)
                            UserListGridFragment.this.mUserListAdapter.notifyDataSetChanged(); // to update user distance
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On later calls the cached view is detached from its old parent first, because Android
        // throws IllegalStateException when a view that already has a parent is added elsewhere.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.userlist_grid_layout, container, false);
        } else if (mRootView.getParent() != null) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroy() {
        UserManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // the number of columns is 2
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager move cells between the two columns to close gaps, since cells have two
        // different heights.
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        return mLayoutManager;
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList<PaginatedListItem> items) {
        // Built only once; later calls return the same adapter and ignore the items passed in.
        if (mUserListAdapter == null) {
            mUserListAdapter = new UserListGridAdapter(items, this);
        }
        return mUserListAdapter;
    }

    @Override
    protected int getNextPageThreshold() {
        return 2;
    }

    @Override
    protected int getFirstVisibleItemPosition() {
        // Each span reports its own first visible position, and the smallest wins, e.g. spans [4,
        // 3] give 3; with no layout manager the result stays Integer.MAX_VALUE.
        int result = Integer.MAX_VALUE;
        if (mLayoutManager != null) {
            int[] firstVisibles = mLayoutManager.findFirstVisibleItemPositions(null);
            for (int curIndex : firstVisibles) {
                if (curIndex < result) result = curIndex;
            }
        }
        return result;
    }

    @Override
    protected int getLastVisibleItemPosition() {
        // The largest per-span last position wins, e.g. [7, 8] gives 8; Integer.MIN_VALUE when
        // there is no layout manager.
        int result = Integer.MIN_VALUE;
        if (mLayoutManager != null) {
            int[] lastVisibles = mLayoutManager.findLastVisibleItemPositions(null);
            for (int curIndex : lastVisibles) {
                if (curIndex > result) result = curIndex;
            }
        }
        return result;
    }

    @Override
    protected int getLastCompletelyVisibleItemPosition() {
        // Same reduction as getLastVisibleItemPosition, counting only cells that are fully on
        // screen.
        int result = Integer.MIN_VALUE;
        if (mLayoutManager != null) {
            int[] lastVisibles = mLayoutManager.findLastCompletelyVisibleItemPositions(null);
            for (int curIndex : lastVisibles) {
                if (curIndex > result) result = curIndex;
            }
        }
        return result;
    }

    @Override
    public ArrayList<PaginatedListItem> parseUserPage(Context context, JSONArray pageResults) {
        ArrayList<PaginatedListItem> users = new ArrayList<>();

        // A null array or context yields an empty page.
        if (pageResults != null && context != null) {
            // Each item is tagged with the list name, which the counters manager reads through
            // getListName.
            String listName = getShortCutName();

            for (int iUsers = 0; iUsers < pageResults.length(); iUsers++) {
                JSONObject jsonUser = EZJson.getEZJsonInArray(pageResults, iUsers);
                User user = User.createUserFromUserListRoute(context, jsonUser);

                // Entries that cannot be turned into a User are dropped, so a page can hold fewer
                // items than the JSON array.
                if (user != null)
                    users.add(new UserListGridItem(user, jsonUser, listName));
            }
        }

        return users;
    }

    @Override // implementation of WebServices.WebServicesCallbacks
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
        if (getActivity() != null) {
            // Failure means either a failed call or a server-level error flag; only Kiss failures
            // get handled, and other routes are ignored.
            if (!(resultCode.isSuccess() && resultJSon.serverSuccess())) {
                if (Route.RouteEnum.Kiss == route) {
                    // the kiss failed: revert the state set when it was sent
                    User userKissed = ((UserListCallerExtras) callerExtras).user;
                    // Toggling undoes whatever onKissClick set; the whole list is redrawn because
                    // the item's index is not looked up here.
                    userKissed.setKissed(!userKissed.isKissed());
                    mUserListAdapter.notifyDataSetChanged();

                    // The toast is shown only while the fragment is attached.
                    if (isAdded())
                        Toast.makeText(getActivity(), R.string.error_network_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override // implementation of UserListGridAdapter.OnListItemClickListener
    public void onPictureClick(User user) {
        // Assumes the hosting activity is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.requestDisplayUserProfile(user);
    }

    @Override // implementation of UserListGridAdapter.OnListItemClickListener
    public void onKissClick(User user) {
        // Taps on an already kissed user do nothing, and nothing is sent without a connection.
        if (!user.isKissed()) {
            if (WebServices.isConnectedToInternet(getActivity())) {
                WebServices ws = WebServices.getInstance();

                EasyMap params = new EasyMap();
                params.put(PARAM_KISS_USER_ID_TO, user.getUserId());
                // This fragment receives the result; the extras carry the user so a failure can be
                // reverted.
                ws.callService(getActivity(), new Route(Route.RouteEnum.Kiss), params, new UserListCallerExtras(user), this);

                // Set before the server answers: isKissed was false, so this sets it to true, and
                // onWebResult toggles it back on failure.
                user.setKissed(!user.isKissed());
                // Only the changed cell is refreshed, and only when listContains finds the user in
                // the list.
                Integer userIndex = listContains(user);
                if (userIndex != null)
                    mUserListAdapter.notifyItemChanged(userIndex);
                toast(String.format(getString(R.string.notif_you_kissed_someone), user.getPseudo()));
            } else {
                Toast.makeText(getActivity(), R.string.error_nointernet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override // implementation of UserListGridAdapter.OnListItemClickListener
    public void onChatClick(User user) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.requestStartChatFragment(user, null);
    }

    @Override
    public void onItemRead(UserListItem userListItem) {
        // Does nothing when there is no MainActivity.
        MainActivity activity = getMainActivity();
        if (activity != null) {
            CountersManager manager = activity.getCountersManager();
            manager.setItemRead(userListItem);
        }
    }

    /**
     * The cast holds because getAdapter only ever creates a UserListGridAdapter.
     */
    protected UserListGridAdapter getUserListGridAdapter() {
        return (UserListGridAdapter) mUserListAdapter;
    }

    @Override
    protected abstract String getIconName(Context context);

    @Override
    public abstract Route getRoute();
}
