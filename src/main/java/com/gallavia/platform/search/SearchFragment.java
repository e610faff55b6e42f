/*
 * Runs the main user search screen: a paginated user list whose requests carry the current
 * SearchOptions plus a home-search flag, with a pole-position strip and purchase panel above it.
 * The options button takes a snapshot of the options and gives the live object to MainActivity;
 * when the view is created again and the options report a change, the list refreshes. Result pages
 * are parsed into SearchItems, and user details that load later update their rows in place. The
 * inflated view is cached and reused, and the pole panel's open or closed state is restored each
 * time the view is created.
 */
package com.gallavia.platform.search;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.location.UserLocation;
import com.gallavia.platform.pay.EZProduct;
import com.gallavia.platform.pay.PaidFeaturePopup;
import com.gallavia.platform.pay.PurchaseFragment;
import com.gallavia.platform.pay.ShopHelper;
import com.gallavia.platform.pay.google.IabResult;
import com.gallavia.platform.poleposition.PoleItem;
import com.gallavia.platform.poleposition.PolePurchaseView;
import com.gallavia.platform.poleposition.PoleView;
import com.gallavia.platform.tools.PermissionTools;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.platform.ui.paginatedlist.PaginatedListItem;
import com.gallavia.platform.userlist.UserListFragment;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends UserListFragment implements SearchAdapter.OnListItemClickListener, PolePurchaseView.PolePurchaseViewListener
{
    /**
     * Sent with the value 1 on every search request built by addAdditionalParams.
     */
    public static final String PARAM_HOME_SEARCH_SUBMITED = "homeSearchSubmited";

    private static String TAG = "SearchFragment";

    // value of search options.
    SearchOptions mSearchOptions;
    // Value of search options before a change.
    SearchOptions mPreviousSearchOptions;

    /**
     * The inflated hierarchy is kept across onCreateView calls, which fits with keepInMemory
     * returning true.
     */
    private View mView;

    LinearLayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Asks for location permission before the base onCreate runs; once it is granted, existing
        // rows are redrawn without reloading the list.
        UserLocation.handleLocationPermissionRequest((BaseActivity)getActivity(), getString(R.string.permission_location_explanation_userlist), new PermissionTools.PermissionRequestListener()
        {
            @Override
            public void onPermissionGranted()
            {
                // update user list display.
                if (mUserListAdapter != null)
                    mUserListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPermissionDenied()
            {

            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A reused view may still be attached to its old container, and an Android View can have
        // only one parent, so it must be detached before it is returned.
        if (mView == null)
            mView = inflater.inflate(R.layout.search_layout, container, false);
        else if (mView.getParent() != null)
            ((ViewGroup)mView.getParent()).removeView(mView);

        // Pole position management.
        handlePolePosition();

        // If research option changed, refresh results.
        if (isLoaded() && mSearchOptions != null && mSearchOptions.isModified())
        {
            // The modified flag is reset before the refresh so the next onCreateView does not
            // refresh again for the same change, and the refresh happens only once the list has
            // loaded.
            Log.d(TAG, "Search options : " + mSearchOptions);
            mSearchOptions.setModified(false);
            // Calling super.onRefresh here goes straight to the base behaviour, so a subclass's
            // own onRefresh (such as the location reload in SearchGeolocFragment) is not triggered
            // by an options change.
            super.onRefresh();
        }

        // Return view of the fragment.
        return mView;
    }


    @Override
    public boolean stackFragmentForBack()
    {
        return true;
    }

    @Override
    public boolean keepInMemory()
    {
        return true;
    }

    @Override
    public String getShortCutName()
    {
        // A null shortcut name is also what parseUserPage passes to each SearchItem as its search
        // id.
        return null;
    }

    @Override
    public boolean hasOptionsButton()
    {
        return true;
    }

    @Override
    public void onClickOnOptionsButton()
    {
        // Options are created lazily on the first click. A copy is stored as the previous value,
        // and the live object, not the copy, is passed to MainActivity, so later changes show up
        // in mSearchOptions.isModified.
        if (getActivity() != null)
        {
            // Create a new search options object if required.
            if (mSearchOptions == null)
                mSearchOptions = new SearchOptions();
            // Store previous search options.
            mPreviousSearchOptions = new SearchOptions(mSearchOptions);
            // Open search options fragment.
            ((MainActivity)getActivity()).onSearchClickOnOptions(mSearchOptions);
        }
        super.onClickOnOptionsButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (mRecyclerView != null)
        {
            // A change duration of 0 makes the notifyItemChanged calls from late user loads update
            // rows in place, without a change animation.
            RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator()
            {
                @Override
                public long getChangeDuration()
                {
                    // disable animation duration.
                    return 0;
                }
            };
            mRecyclerView.setItemAnimator(itemAnimator);
        }
    }

    @Override
    public Route getRoute()
    {
        return new Route(Route.RouteEnum.Search);
    }

    @Override
    protected String getIconName(Context context)
    {
        return context.getString(R.string.icon_search);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager()
    {
        // The reference is kept for the visible-position getters below, which therefore depend on
        // createLayoutManager having run first.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        return mLayoutManager;
    }

    @Override
    protected int getNextPageThreshold()
    {
        return 1;
    }

    @Override
    protected int getFirstVisibleItemPosition()
    {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    @Override
    protected int getLastVisibleItemPosition()
    {
        return mLayoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected int getLastCompletelyVisibleItemPosition()
    {
        return mLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    protected RecyclerView.Adapter getAdapter(ArrayList<PaginatedListItem> users)
    {
        // The fragment acts as the click listener for every row, which is how picture clicks reach
        // onPictureClick.
        return new SearchAdapter(getActivity(), users, this);
    }

    @Override
    public void onPictureClick(User u)
    {
        if (getActivity() != null)
            ((MainActivity) getActivity()).requestDisplayUserProfile(u);
    }

    @Override
    public EasyMap addAdditionalParams(EasyMap requestParam)
    {
        // Base parameters come first, then the search options, then the flag. Until the options
        // button is first used mSearchOptions is null, so early requests carry only the base
        // parameters and the flag.
        requestParam = super.addAdditionalParams(requestParam);
        // Add search options.
        if (mSearchOptions != null)
            mSearchOptions.createWebServiceParams(requestParam);
        // Notify the call is a home search requests.
        requestParam.put(PARAM_HOME_SEARCH_SUBMITED, 1);
        return requestParam;
    }

    @Override
    protected ArrayList<PaginatedListItem> parseUserPage(Context context, JSONArray usersJSON)
    {
        // Returns an empty page when context is null. JSON entries that are null, or that produce
        // no User, are skipped, so the page may hold fewer items than the array has entries.
        ArrayList<PaginatedListItem> result = new ArrayList<PaginatedListItem>();
        if (context != null)
        {
            // Read each object from JSON array, and create user.
            for (int i = 0; i < usersJSON.length(); i++)
            {
                JSONObject results = EZJson.getJSONObject(usersJSON, i);
                if (results != null)
                {
                    User u = User.createUserFromSearchRoute(context, results, new User.UserSearchParsingListener()
                    {
                        @Override
                        public void onUserLoaded(User u)
                        {
                            // This may run after the page was built and the fragment was detached,
                            // so it checks isAdded and the adapter first. It then refreshes only
                            // the row whose position listContains reports, if there is one.
                            if (isAdded() && mUserListAdapter != null)
                            {
                                // refresh list item if user is contained inside list.
                                Integer result = listContains(u);
                                if (result != null)
                                {
                                    // Refresh item.
                                    mUserListAdapter.notifyItemChanged(result);
                                }
                            }
                        }

                        @Override
                        public void onLoadFailed()
                        {

                        }
                    });
                    if (u != null)
                    {
                        String searchId = getShortCutName();
                        SearchItem searchItem = new SearchItem(u, results, searchId);
                        result.add(searchItem);
                    }
                }
            }
        }
        return result;
    }

    private void handlePolePosition()
    {
        // restoreState brings back the pole view's earlier state; if that state is PHOTO, the
        // purchase panel is reopened so the screen matches it after the view is recreated.
        PoleView poleView = (PoleView) mView.findViewById(R.id.poleView);
        poleView.restoreState();

        // auto open shop popup if a pole position photo click is accepted
        if (poleView.getState() != null && poleView.getState() == PoleView.PoleViewState.PHOTO)
            openPolePurchaseView();

        poleView.setListener(new PoleView.PoleViewListener()
        {
            @Override
            public void onClickOnSelf(PoleView.PoleViewState state)
            {
                // Clicking your own slot toggles the panel: in TEXT state it opens the purchase
                // panel, and in PHOTO state it closes it.
                MainActivity a = getMainActivity();
                if (a != null)
                {
                    // Free text field: open shopping popup
                    if (state == PoleView.PoleViewState.TEXT)
                    {
                        openPolePurchaseView();
                    }
                    // Photo field: maybe close shopping popup if opened
                    else
                    {
                        closePurchaseView();
                    }
                }
            }

            @Override
            public void onClickOnUser(PoleItem item)
            {
                // Open popup.
                final LoadingDialog loader = new LoadingDialog(getActivity());
                // A loading dialog covers the profile fetch and is dismissed on both success and
                // failure.
                loader.show();
                UserManager.getInstance().getUser(getActivity(), item.getUserId(), new UserManager.UserListener()
                {
                    @Override
                    public void onUserRetrieved(User user)
                    {
                        loader.dismiss();
                        MainActivity a = getMainActivity();
                        if (a != null)
                            a.requestDisplayUserProfile(user);
                    }

                    @Override
                    public void onUserNotRetrieved(long userId, WebServices.ServiceResultCode code, String errorMsg)
                    {
                        loader.dismiss();
                        final MainActivity activity = getMainActivity();
                        if (activity != null)
                        {
                            // HTTP 402 Payment Required means the profile needs a paid feature, so
                            // the purchase popup is shown instead of the error text.
                            if (code.getHttpErrorCode() == 402)
                            {
                                new PaidFeaturePopup(activity, PurchaseFragment.PurchaseReason.SEE_PROFILE, R.string.pay_popup_body_profile, null);
                            }
                            else
                            {
                                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces any existing panel content with a new PolePurchaseView, using the shop helper's
     * pole rank or 0 when there is no helper. It then switches the pole view to PHOTO with the
     * connected user, which is the reverse of closePurchaseView.
     */
    private void openPolePurchaseView()
    {
        MainActivity a = (MainActivity) getActivity();

        if (a != null)
        {
            LinearLayout linearLayoutHolder = (LinearLayout) mView.findViewById(R.id.viewHolder);
            linearLayoutHolder.removeAllViews();

            ShopHelper shopHelper = a.getShopHelper();
            int rank = shopHelper != null ? shopHelper.getPolePositionRank(a) : 0;
            linearLayoutHolder.setVisibility(View.VISIBLE);

            PolePurchaseView shopView = new PolePurchaseView(a, a.getShopHelper(), this, rank);
            linearLayoutHolder.addView(shopView);

            PoleView poleView = (PoleView) mView.findViewById(R.id.poleView);
            poleView.changeSelfState(PoleView.PoleViewState.PHOTO, ConnectedUser.getInstance(getActivity()));
        }
    }

    /**
     * Also called by PolePurchaseView through its listener interface. It hides and empties the
     * panel and puts the pole view back in TEXT state.
     */
    @Override
    public void closePurchaseView()
    {
        LinearLayout linearLayoutHolder = (LinearLayout) mView.findViewById(R.id.viewHolder);
        linearLayoutHolder.removeAllViews();
        linearLayoutHolder.setVisibility(View.GONE);
        PoleView poleView = (PoleView) mView.findViewById(R.id.poleView);
        poleView.changeSelfState(PoleView.PoleViewState.TEXT, null);
    }

    @Override
    public void queryPurchasePolePosition(EZProduct product)
    {
        // On success, the purchase panel closes after a confirmation toast. On failure, an error
        // dialog opens, but only while the fragment still has an activity, because the callback
        // can arrive after it has been detached.
        final MainActivity a = getMainActivity();
        if (a != null)
        {
            ShopHelper shopHelper = a.getShopHelper();
            shopHelper.queryPurchaseItem(a, product.getSku(), new ShopHelper.ShopPurchaseListener()
            {
                @Override
                public void onPurchaseSuccess(String sku)
                {
                    Toast.makeText(getActivity(), R.string.pole_purchase_boughtitem_success, Toast.LENGTH_LONG).show();
                    closePurchaseView();
                }

                @Override
                public void onPurchaseFailed(String sku, @Nullable IabResult result, @Nullable String errorMsg)
                {
                    if(getActivity() != null)
                    {
                        if (result != null)
                        {
                            // 7: item already owned
                            errorMsg = (result.getResponse() == 7) ?
                                    a.getString(R.string.pole_purchase_boughtitem_already_owned) : errorMsg;
                        }
                        new ErrorDialog(getActivity(), errorMsg, new ErrorDialog.ErrorDialogListener()
                        {
                            @Override
                            public void onDialogClose(boolean reconnect)
                            {

                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Applies the PHOTO state again with the connected user so the pole slot picks up that user's
     * current picture.
     */
    @Override
    public void refreshUserPhoto()
    {
        PoleView poleView = (PoleView) mView.findViewById(R.id.poleView);
        poleView.changeSelfState(PoleView.PoleViewState.PHOTO, ConnectedUser.getInstance(getActivity()));
    }

    @Override
    public BaseActivity getBaseActivity()
    {
        return getMainActivity();
    }
}
