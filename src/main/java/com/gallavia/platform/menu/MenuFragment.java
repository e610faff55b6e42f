/*
 * Builds the side menu as a vertical list of rows and forwards row taps to the hosting
 * MainActivity by menu id. The rows come from PSC menu types, fetched through PSC.getMenus when
 * the view is created and whenever the ConnectedUser reports a change. A sorted comparison with
 * the last stored types skips rebuilds when the set is unchanged. Fixed rows surround the dynamic
 * type rows: profile, an optional membership button, search, geolocation and activity before them,
 * and blacklist, account and logout after them. The ConnectedUser listener is registered in
 * onViewCreated and removed in onDestroyView.
 */
package com.gallavia.platform.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.PSC;
import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.pay.ShopHelper;
import com.gallavia.platform.ui.EZTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

public class MenuFragment
        extends MainFragment
        implements View.OnClickListener, ConnectedUser.ConnectedUserChangedListener {

    public static final String MENU_SEARCH = "search";
    public static final String MENU_SEARCH_GEOLOC = "search_geoloc";
    /**
     * These two equal the ids that buildMenu gives the FAVORITES and LESBIAN_FANS type rows,
     * because those rows use getValue as their id.
     */
    public static final String MENU_FAVORITES = PSC.Type.FAVORITES.getValue();
    public static final String MENU_LESBIAN_FANS = PSC.Type.LESBIAN_FANS.getValue();
    public static final String MENU_ACTIVITY = "activity";
    public static final String MENU_MEMBERSHIP = "membership";
    public static final String MENU_BLACKLIST = "blacklist";
    public static final String MENU_ACCOUNT = "account";
    public static final String MENU_LOGOUT = "logout";
    /**
     * Sent only by the profile row's own click listener, not through onClick.
     */
    public static final String MENU_PROFILE = "profile";

    /**
     * Menu list
     */
    private LinearLayout mMenuListView;

    /**
     * Root view
     */
    private View mView;

    /**
     * Current ConnectedUser
     */
    private ConnectedUser mConnectedUser;

    /**
     * The current pscTypes for the menu
     */
    private ArrayList<PSC.Type> mCurrentPSCTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mView = inflater.inflate(R.layout.menu_layout, container, false);
        mMenuListView = (LinearLayout) mView.findViewById(R.id.menuList);
        mCurrentPSCTypes = null;
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Build the menu for the first time; a new view has none yet, whatever types were stored
        mCurrentPSCTypes = null;
        tryBuildMenu();

        // Start listening for ConnectedUser changes
        mConnectedUser = ConnectedUser.getInstance(getActivity());
        // If no ConnectedUser instance exists, no listener is added and the menu is built only
        // once for this view.
        if (mConnectedUser != null) {
            mConnectedUser.addChangeListener(this);
        }
    }

    @Override
    public void onConnectedUserChanged(ConnectedUser connectedUser) {
        // Goes through the same change check as every build, so rows are redrawn only when the
        // loaded type set differs from the stored one.
        tryBuildMenu();
    }

    @Override
    public void onDestroyView() {
        // Stop listening for changes
        if (mConnectedUser != null) {
            // Pairs with addChangeListener in onViewCreated, so each view lifetime registers once
            // and unregisters once.
            mConnectedUser.removeChangeListener(this);
            mConnectedUser = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean stackFragmentForBack() {
        return false;
    }

    @Override
    public boolean keepInMemory() {
        return true;
    }

    @Override
    public String getShortCutName() {
        return "menu";
    }

    @Override
    public boolean displayActionBar() {
        return false;
    }

    /**
     * Try to build the menu, current pscTypes will be loaded if possible and menu will be reloaded
     */
    public void tryBuildMenu() {
        // Both the list returned right away and the list delivered later to the listener pass the
        // same change check. Whichever arrives first builds the menu, and the second rebuilds it
        // only if its set differs.
        ArrayList<PSC.Type> pscTypes = PSC.getMenus(getActivity(), ConnectedUser.getInstance(getActivity()), new PSC.PSCListener() {
            @Override
            public void onTypesLoaded(ArrayList<PSC.Type> pscTypes) {
                if (hasPscTypesChanged(pscTypes)) {
                    buildMenu(pscTypes);
                }
            }

            @Override
            public void onLoadFailed(String message) {
                // A failed load rebuilds with null, which always counts as changed, so only the
                // fixed rows are shown.
                buildMenu(null);
            }
        });
        if (hasPscTypesChanged(pscTypes)) {
            buildMenu(pscTypes);
        }
    }

    /**
     * Returns true whenever either list is null. Otherwise both copies are sorted and compared, so
     * order is ignored but counts matter. For example, stored [A, B] against new [B, A] gives
     * false and no rebuild, while [A, A, B] against [A, B] gives true.
     */
    private boolean hasPscTypesChanged(ArrayList<PSC.Type> pscTypes) {
        boolean changed = true;

        if ((pscTypes != null) && (mCurrentPSCTypes != null)) {
            // The loading succeeded

            // Copy the pscTypes - Sort them
            ArrayList<PSC.Type> tempTypes = new ArrayList<>(pscTypes);
            // Copies keep the sort from reordering the caller's list or the rows already built
            // from the stored one.
            ArrayList<PSC.Type> tempCurTypes = new ArrayList<>(mCurrentPSCTypes);
            Collections.sort(tempTypes);
            Collections.sort(tempCurTypes);

            // Compare the two lists
            changed = !tempTypes.equals(tempCurTypes);
        }

        return changed;
    }

    /**
     * The types are stored before the isAdded check, so a detached call still updates what later
     * checks compare against. onViewCreated clears them so that a fresh view is always built.
     */
    private void buildMenu(ArrayList<PSC.Type> pscTypes) {
        // Store the new loaded (from cache or server) pscTypes
        mCurrentPSCTypes = pscTypes;

        // getString and getActivity need an attached fragment, so a late callback while detached
        // draws nothing.
        if (isAdded()) {
            // Remove all items
            mMenuListView.removeAllViews();

            // Add profile
            addProfileRow();

            // Add membership
            addMembershipRow();

            // Add search
            String title = getString(R.string.menu_search);
            String icon = getString(R.string.icon_search);
            addMenuRow(MENU_SEARCH, title, null, icon, null);

            // Geolocation
            title = getString(R.string.menu_search_geoloc);
            icon = getString(R.string.icon_location);
            addMenuRow(MENU_SEARCH_GEOLOC, title, null, icon, null);

            // Add activity
            title = getString(R.string.menu_activity);
            icon = getString(R.string.icon_activity);
            addMenuRow(MENU_ACTIVITY, title, null, icon, null);

            // Add PSC types
            if (pscTypes != null) {
                // Type rows keep the order of the loaded list and carry the type's own icon color.
                for (PSC.Type pscType: pscTypes) {
                    String id = pscType.getValue();
                    title = pscType.getDisplayName(getActivity());
                    icon = pscType.getIconName(getActivity());
                    String iconColorName = pscType.getBackgroundColorName(getActivity());
                    addMenuRow(id, title, null, icon, iconColorName);
                }
            }

            // Add blackList
            title = getString(R.string.menu_blacklist);
            icon = getString(R.string.icon_ban);
            addMenuRow(MENU_BLACKLIST, title, null, icon, null);

            // Settings
            title = getString(R.string.menu_account);
            icon = getString(R.string.icon_gear);
            MenuItemLinearLayout myAccountItem = addMenuRow(MENU_ACCOUNT, title, null, icon, null);
            // The account row is the only one whose counter can become visible.
            setCounterForMyAccount(myAccountItem);

            // Add logout
            title = getString(R.string.menu_logout);
            icon = getString(R.string.icon_disconnect);
            addMenuRow(MENU_LOGOUT, title, null, icon, null);
        }
    }

    /**
     * Added first and without a separator. If no ConnectedUser exists, the row still appears with
     * the layout's defaults but has no click listener.
     */
    private void addProfileRow() {
        // Inflate items
        LayoutInflater li = getActivity().getLayoutInflater();
        View item = li.inflate(R.layout.menu_profile_item, mMenuListView, false);

        ConnectedUser user = ConnectedUser.getInstance(getActivity());
        if (user != null) {
            String userPseudo = user.getDisplayName();
            if (userPseudo != null) {
                ((TextView) item.findViewById(R.id.tv_pseudo)).setText(userPseudo);
            }

            ImageView ivPhoto = (ImageView) item.findViewById(R.id.iv_photo);
            // The placeholder shows at once and is replaced if ImageLoader loads the default
            // photo.
            ivPhoto.setImageResource(user.getPlaceHolderResourceId(false));

            Photo userDefaultPhoto = user.getDefaultPhoto(false);
            if (userDefaultPhoto != null) {
                // The photo URL is sized to the list_image_size_small dimension in pixels.
                String photoUrl = userDefaultPhoto.getSizedUrl(
                        getActivity(),
                        getResources().getDimensionPixelSize(R.dimen.list_image_size_small))
                        .toString();
                ImageLoader.getInstance().displayImage(photoUrl, ivPhoto);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).onMenuItemClicked(MENU_PROFILE);
                }
            });
        }

        // Add item
        mMenuListView.addView(item);
    }

    /**
     * Adds a membership button, without a separator, only when there is no shop helper or its
     * subscription is inactive. Nothing is added when getMainActivity returns null.
     */
    private void addMembershipRow() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            ShopHelper shopHelper = activity.getShopHelper();

            if ((shopHelper == null) || !shopHelper.isSubscriptionActive(activity)) {
                // Inflate item
                LayoutInflater li = getActivity().getLayoutInflater();
                View item = li.inflate(R.layout.menu_button_item, mMenuListView, false);

                // Add item
                mMenuListView.addView(item);

                Button buttonView = (Button) item.findViewById(R.id.buttonView);
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).onMenuItemClicked(MENU_MEMBERSHIP);
                    }
                });
            }
        }
    }

    /**
     * Each row is followed by a separator, and its counter starts hidden. The row is returned so
     * the caller can adjust it, as done for the account row.
     */
    private MenuItemLinearLayout addMenuRow(String menuId, String title, String textColorName, String icon, String iconColorName) {
        // Inflate items
        LayoutInflater li = getActivity().getLayoutInflater();
        // The row is inflated without attaching, so updateContent below runs while the row is
        // still detached.
        MenuItemLinearLayout item = (MenuItemLinearLayout)li.inflate(R.layout.menu_item, mMenuListView, false);

        // Hide counter
        View counterView = item.findViewById(R.id.counterView);
        counterView.setVisibility(View.GONE);

        // Update content
        item.updateContent(menuId, title, textColorName, icon, iconColorName);

        // Set listener
        item.setOnClickListener(this);

        // Add item
        mMenuListView.addView(item);

        // Add separator
        View separator = li.inflate(R.layout.menu_item_separator, mMenuListView, false);

        // Add item
        mMenuListView.addView(separator);

        return item;
    }

    /**
     * Shows the account counter only for a positive value. For example, 3 shows the text "3",
     * while 0 or a negative value leaves it hidden, as it also stays when no activity or counters
     * manager exists.
     */
    private void setCounterForMyAccount(MenuItemLinearLayout item) {
        EZTextView counterView = (EZTextView) item.findViewById(R.id.counterView);
        counterView.setVisibility(View.GONE);

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            CountersManager countersManager = mainActivity.getCountersManager();
            if (countersManager != null) {
                String path = CountersManager.getMyAccountPath();
                int value = countersManager.getCounterValue(path);
                if (value > 0) {
                    counterView.setText("" + value);
                    counterView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The cast holds because only rows made by addMenuRow register this fragment as their
        // click listener.
        MenuItemLinearLayout item = (MenuItemLinearLayout) v;
        MainActivity activity = (MainActivity) getActivity();

        // getActivity is null once the fragment is detached, and the tap is then ignored.
        if (activity != null) {
            activity.onMenuItemClicked(item.getMenuId());
        }
    }
}
