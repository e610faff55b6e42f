package com.gallavia.platform.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Gender;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.PSC;
import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.ReviewStatus;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.UserSearch;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.pay.PaidFeaturePopup;
import com.gallavia.platform.pay.PurchaseFragment;
import com.gallavia.platform.tools.MenuHelper;
import com.gallavia.platform.tools.PhotoUploader;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment used to display a profile. The profile can be a current user profile or another user
 * profile.
 */
public class ViewProfileFragment extends MainFragment implements CriteriaManager.ValuesListener,
        ProfileAdapter.ProfileAdapterListener, WebServices.WebServicesCallbacks,
        UserManager.UserChangedListener {

    /**
     * ListView displaying the profile items.
     */
    StickyListHeadersListView mProfileListView;

    /**
     * Adapter used to display the profile list. It will get profile items from
     * {@link #mProfileItemsList}.
     */
    ProfileAdapter mProfileAdapter;

    /**
     * List of profile items. This list is used by the adapter to display the profile screen.
     */
    ArrayList<ProfileItem> mProfileItemsList;

    /**
     * Progress bar shown when loading profile screen.
     */
    ProgressBar mPbLoading;
    /**
     * Container to display an error message if the loading failed.
     */
    ViewGroup mVgErrorContainer;

    /**
     * Picture and main criterias of the profile.
     */
    ProfileItemTopView mTopViewItem;
    /**
     * Description.
     */
    ProfileItemDescription mDescriptionItem;
    /**
     * If the profile has no photo, this item shows a button to ask for a first photo.
     */
    ProfileItemButton mPhotoButtonItem;
    /**
     * Temporary item displayed while the user values are loading.
     */
    ProfileItemLoading mLoadingItem;
    /**
     * Group containing the question "what I search" and the answers. All answers will be displayed
     * in the same block.
     */
    ProfileItemSearch mSearchItem;

    /**
     * Profile corresponding to the current screen.
     */
    User mUser;

    /**
     * If the current fragment is in edit mode (if it is used to edit the current user profile).
     */
    boolean mIsInEditMode;

    /**
     * True if the user values had already been requested.
     */
    boolean mIsUserValuesRequested;

    /**
     * If specified, the fragment open this picture automatically once it is loaded. Used to open a
     * photo right away.
     */
    Long mRequestedPhotoId;

    /**
     * Paid feature popup.
     */
    PaidFeaturePopup mPaidFeaturePopup;

    /**
     * Progress dialog displayed while the user information is reloaded after the first picture
     * upload.
     */
    LoadingDialog mPhotoUploadDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_layout, container, false);

        mProfileListView = (StickyListHeadersListView) view.findViewById(R.id.list);
        mPbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        mVgErrorContainer = (ViewGroup) view.findViewById(R.id.ll_error_conainer);

        // The item list, header items and the first server request are built only the first time
        // the view is created. Later view creations for this instance reuse the same list and
        // items, so user data and criteria groups already loaded are kept and are not requested
        // again.
        if (!super.isLoaded()) {
            mProfileItemsList = new ArrayList<>();
            mTopViewItem = new ProfileItemTopView(mUser);
            mProfileItemsList.add(mTopViewItem);
            // This extra item appears only in edit mode when the default locale is exactly
            // Locale.FRANCE.
            if (mIsInEditMode && Locale.getDefault().equals(Locale.FRANCE))
                mProfileItemsList.add(new ProfileItemCNIL());
            mProfileItemsList.add(getDescriptionItem());
            mProfileItemsList.add(getLoadingItem());
            mProfileItemsList.add(getSearchItem());

            // Loading user information
            loadUserInformation();
        } else if (mUser.isBlocked() && getActivity() != null) {
            // Profile is reloaded but is now banned
            getActivity().onBackPressed();
        }
        mProfileAdapter = new ProfileAdapter(getActivity(), R.layout.profile_item_topview,
                mProfileItemsList, mIsInEditMode);
        mProfileAdapter.setListener(this);
        mProfileListView.setAdapter(mProfileAdapter);

        // This re-applies the data already held by mUser to the freshly created adapter. On a
        // first creation it also shows a description that is already known. Because
        // isDescriptionDisplayable is also true when the description is null, the description item
        // can leave its loading state here before the User result arrives.
        if (isDescriptionDisplayable()) {
            onUserDescriptionLoaded(getActivity());
        }
        // The criteria values are requested only once the base search has at least one gender.
        // Otherwise they wait for the User result, which calls onUserBaseSearchLoaded
        // unconditionally.
        if (isUserBaseSearchDisplayable()) {
            onUserBaseSearchLoaded(getActivity());
        }

        // This opens a photo requested through requestShowPhoto when the user's photos are already
        // known.
        openPhotoList();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration lasts from onCreate to onDestroy, not just while the view exists. The
        // callbacks below check isAdded before touching views.
        UserManager.getInstance().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        UserManager.getInstance().unregister(this);
        super.onDestroy();
    }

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
        return null;
    }

    @Override
    public String getDisplayTitle(Context context) {
        // In edit mode the screen shows a fixed title. Otherwise it shows the displayed user's
        // pseudo.
        return mIsInEditMode ?
                context.getString(R.string.profile_edit_title) : getUser().getPseudo();
    }

    /**
     * @return Profile corresponding to the current screen.
     */
    public User getUser() {
        return mUser;
    }

    /**
     * Sets the user information to show.
     *
     * @param user Profile corresponding to the current screen.
     */
    public void setUser(User user) {
        mUser = user;
        // Edit mode follows from the runtime type alone. This must be called before the view is
        // created, because onCreateView and the title read mUser without a null check.
        mIsInEditMode = (mUser instanceof ConnectedUser);
    }

    /**
     * Requests to open the specified picture automatically. This allows to open the
     * profile and automatically start the photo viewer.
     *
     * @param requestedPhoto Id of the picture to open.
     */
    public void requestShowPhoto(long requestedPhoto) {
        mRequestedPhotoId = requestedPhoto;
    }

    /**
     * Gets the item corresponding to the search criterias.
     *
     * @return Search item.
     */
    private ProfileItemSearch getSearchItem() {
        if (mSearchItem == null) {
            String searchTitle = "";

            // For another user the title depends on the gender. A gender other than the three
            // listed leaves the title empty. A null user or gender falls back to the current-user
            // title.
            if (!mIsInEditMode && getUser() != null && getUser().getGender() != null) {
                switch (getUser().getGender()) {
                    case MALE:
                        searchTitle = getString(R.string.profile_search_title_male);
                        break;
                    case FEMALE:
                        searchTitle = getString(R.string.profile_search_title_female);
                        break;
                    case COUPLE:
                        searchTitle = getString(R.string.profile_search_title_couple);
                        break;
                }
            } else {
                searchTitle = getString(R.string.profile_search_title_current_user);
            }

            mSearchItem = new ProfileItemSearch(searchTitle);
            // Both parts start as not loaded. Each one is set when its data arrives, or by
            // stopLoading on failure.
            mSearchItem.setBaseSearchLoaded(false);
            mSearchItem.setSearchCriteriasLoaded(false);
        }

        return mSearchItem;
    }

    /**
     * Gets the item corresponding to the description. After loading, this item is initialized with
     * the description data.
     *
     * @return Description item.
     */
    private ProfileItemDescription getDescriptionItem() {
        if (mDescriptionItem == null) {
            mDescriptionItem = new ProfileItemDescription();
            mDescriptionItem.setLoading(true);
        }

        return mDescriptionItem;
    }

    /**
     * Gets the item used as loading item while items are loading.
     *
     * @return Loading item.
     */
    private ProfileItemLoading getLoadingItem() {
        if (mLoadingItem == null)
            mLoadingItem = new ProfileItemLoading();

        return mLoadingItem;
    }

    /**
     * Gets the button used to ask for a first picture.
     *
     * @param context Context used to read the button message.
     * @return Button item used to ask for a first picture.
     */
    private ProfileItemButton getPhotoButtonItem(final Context context) {
        if (mPhotoButtonItem == null) {
            mPhotoButtonItem = new ProfileItemButton(
                    context.getString(R.string.profile_nophoto_message),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity activity = getMainActivity();
                            if (activity != null) {
                                // The chat is opened with a prefilled message asking this user for
                                // a photo.
                                String preFilledMessage = getString(R.string.profile_nophoto_askmessage);
                                activity.requestStartChatFragment(mUser, preFilledMessage);
                            }
                        }
                    });
        }
        return mPhotoButtonItem;
    }

    /**
     * Loads the user main information (description and base search).
     */
    private void loadUserInformation() {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("id", getUser().getUserId());
        ws.callService(getActivity(), Route.RouteEnum.User, params, null, this);
    }

    /**
     * Loads user values of the loaded user.
     *
     * @param context Context used to parse the request.
     */
    private void loadUserValues(Context context) {
        // This method runs on every view creation where a base search exists and on every User
        // result, including the reload after a first photo upload. The flag makes sure the
        // criteria values are requested only once per fragment instance.
        if (!mIsUserValuesRequested) {
            UserSearch userSearch = mUser.getBaseSearch();
            ArrayList<Gender> searchGenders = null;
            if (userSearch != null)
                searchGenders = userSearch.getSearchGenders();

            // The flag is set before the request is sent and is never reset. A later call
            // therefore skips the request even if this one ends in onLoadFailed.
            mIsUserValuesRequested = true;
            CriteriaManager.getInstance().getUserGroups(context,
                    mUser.getUserId(), false, mUser.getGender(), searchGenders, this);
        }
    }

    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
                            Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
        if (resultCode.isSuccess() && resultJSon.isValid()) {
            if (route == Route.RouteEnum.User) {
                // Main information of the user has been loaded and parsed. Updating description and
                // base search views.
                mUser.parseFromUserResult(context, resultJSon);
                onUserDescriptionLoaded(context);
                onUserBaseSearchLoaded(context);
                // The dialog is showing only when this User reload followed a first photo upload.
                // In that case the photo list is opened once the new photos have been parsed.
                if (mPhotoUploadDialog != null && mPhotoUploadDialog.isShowing()) {
                    mPhotoUploadDialog.dismiss();
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).onClickOnPhoto(mUser);
                }
            }
        } else if (resultCode.isPaymentRequired()) {
            // Payment required to see a user profile
            stopLoading();
            if (getActivity() != null && isAdded()) {
                if (mProfileAdapter != null)
                    mProfileAdapter.notifyDataSetChanged();

                // At most one popup exists at a time. The field is cleared when the popup is
                // dismissed or accepted, so a later payment response can build a new one.
                if (mPaidFeaturePopup == null)
                    mPaidFeaturePopup = new PaidFeaturePopup(
                            getMainActivity(),
                            PurchaseFragment.PurchaseReason.SEE_PROFILE,
                            R.string.pay_popup_body_profile,
                            mUser,
                            new PaidFeaturePopup.PaidFeaturePopupListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mPaidFeaturePopup = null;

                                    if (isAdded() && getActivity() != null) {
                                        // Leaving without paying closes the profile the user was
                                        // not allowed to see.
                                        back();
                                    }
                                }

                                @Override
                                public void onAccept(DialogInterface dialog) {
                                    mPaidFeaturePopup = null;

                                    // Removing current fragment from back stack to avoid showing it
                                    // when coming back from purchase fragment.
                                    MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null)
                                        activity.removeFragmentFromBackStack(ViewProfileFragment.this);
                                }
                            });
            }
        } else {
            // Favorites, selection and kiss update the local state before the request is sent.
            // When one of these requests fails, that local change is undone here.
            if (route == Route.RouteEnum.AddToSelection || route == Route.RouteEnum.RemoveFromSelection
                    || route == Route.RouteEnum.AddToFavorites || route == Route.RouteEnum.RemoveFromFavorites
                    || route == Route.RouteEnum.Kiss) {
                // An error occurred while changing favorites, woman selection or kiss state.
                // Reverting icons state.
                handleRevertAction(route);
            }
            if (mPhotoUploadDialog != null && mPhotoUploadDialog.isShowing())
                mPhotoUploadDialog.dismiss();
            String message = resultJSon.getMessage(context, true);
            showErrorMessage(message);
        }
    }

    @Override
    public void onUserValuesLoaded(ArrayList<CriteriaGroup> groups) {
        // Removing the loading item
        mProfileItemsList.remove(getLoadingItem());

        // Displaying main criterias
        CriteriaGroup topviewGroup = new CriteriaGroup();
        // This takes the top criteria out of groups, so they are shown only in the top view and
        // are not repeated as a group below.
        ArrayList<Criteria> topValues = CriteriaManager.findAndRemoveDescriptionCriterias(groups);
        topviewGroup.setCriterias(topValues);
        mTopViewItem.setDescriptionCriterias(topviewGroup);
        mTopViewItem.setLoading(false);

        // Displaying other groups to describe the user in more details.
        // If fragment is not in edit mode, displaying only groups which have 1 value
        // at least.
        for (CriteriaGroup group : groups) {
            // Other profiles show only groups with at least one selected value. In edit mode every
            // group is listed so the owner can fill in empty ones. New groups are appended to the
            // end of the list.
            if (mIsInEditMode || group.hasSelectedValue())
                mProfileItemsList.add(new ProfileItemCriteriaGroup(group));
        }

        if (isAdded())
            mProfileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchValuesLoaded(ArrayList<CriteriaGroup> groups) {
        // Add search item to the list
        getSearchItem().setSearchCriteriasLoaded(true);
        boolean added = false;
        if (groups != null && !groups.isEmpty()) {
            getSearchItem().setSearchCriteriaGroups(groups);
            added = true;
        } else if (mIsInEditMode) {
        }

        // The search item is already in the list from view creation, so this check keeps it from
        // being added twice. Empty or null groups never add it.
        if (added && !mProfileItemsList.contains(getSearchItem()))
            mProfileItemsList.add(getSearchItem());

        if (isAdded())
            mProfileAdapter.notifyDataSetChanged();
    }

    /**
     * @return True if the description of the current user should be displayed. Description is not
     * displayed if the description is not approved.
     */
    private boolean isDescriptionDisplayable() {
        // The owner always sees their own description whatever its review state. Other users see
        // it only when it is approved. A null description counts as displayable because there is
        // nothing to hide.
        return mIsInEditMode || mUser.getDescription() == null
                || mUser.getDescriptionReviewStatus() == ReviewStatus.APPROVED;
    }

    /**
     * Called when the user description has been loaded. Displays the description and, if needed,
     * the button to ask for a first picture.
     *
     * @param context Context used to show the description.
     */
    private void onUserDescriptionLoaded(Context context) {
        // Displaying description
        getDescriptionItem().setLoading(false);
        if (isDescriptionDisplayable()) {
            getDescriptionItem().setDescription(mUser.getDescription());
            getDescriptionItem().setUser(mUser);
            getDescriptionItem().setReviewStatus(mUser.getDescriptionReviewStatus());
            // This runs on every view creation and every User result, so the contains check keeps
            // a single copy of the item.
            if (!mProfileItemsList.contains(getDescriptionItem()))
                mProfileItemsList.add(getDescriptionItem());
        } else {
            // Description might have been displayed before the fragment was loaded
            mProfileItemsList.remove(getDescriptionItem());
        }

        // The button asking for a first photo is shown only on other users' profiles without
        // photos. It is removed again once the profile has any photo.
        if (!mIsInEditMode && mUser.getPhotos(true).size() == 0) {
            if (!mProfileItemsList.contains(getPhotoButtonItem(context)))
                mProfileItemsList.add(getPhotoButtonItem(context));
        } else {
            mProfileItemsList.remove(getPhotoButtonItem(context));
        }

        // Photos are known only after the User result is parsed, so a photo requested through
        // requestShowPhoto is looked up again here.
        if (isAdded() && getActivity() != null) {
            openPhotoList();
            mProfileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @return True if the user's base search option should be displayed.
     */
    private boolean isUserBaseSearchDisplayable() {
        return mUser.getBaseSearch() != null &&
                mUser.getBaseSearch().getSearchGenders() != null &&
                mUser.getBaseSearch().getSearchGenders().size() > 0;
    }

    /**
     * Called when user's base search has been loaded. Displays the base search info.
     *
     * @param context Context used to show the base search content.
     */
    private void onUserBaseSearchLoaded(Context context) {
        loadUserValues(context);

        getSearchItem().setBaseSearchLoaded(true);
        if (isUserBaseSearchDisplayable()) {
            getSearchItem().setBaseSearch(mUser.getBaseSearch().toSpannableString(context));

            if (!mProfileItemsList.contains(getSearchItem()))
                mProfileItemsList.add(getSearchItem());

            if (isAdded())
                mProfileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFailed(@Nullable String message) {
        if (isAdded())
            showErrorMessage(message);
    }

    @Override
    public void onLocationChanged(User user) {
        // This callback fires for any user, so the redraw is limited to the displayed profile,
        // matched with equals.
        if (isAdded() && mProfileAdapter != null && getUser().equals(user)) {
            mProfileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOnlineStatusChanged(User user) {
    }

    @Override
    public void onBlocked(User user) {
        // This compares by reference, so only the exact instance shown here closes the screen.
        if (isAdded() && user == mUser) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Called when user clicks on the top of the view.
     * This method is called by the adapter.
     */
    @Override
    public void onClickOnTopView() {
        if (!mIsInEditMode) {
            // Just showing pictures
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null)
                activity.onClickOnPhoto(mUser);
        } else {
            // Editing profile information. Checking if the current user has uploaded a first picture
            if (getUser().getPhotos(true).size() == 0) {
                // Without a first photo, a click in edit mode starts an upload instead of opening
                // an empty photo list. A successful upload shows a dialog and reloads the user,
                // and onWebResult dismisses that dialog.
                PhotoUploader photoUploader = new PhotoUploader(
                        (BaseActivity) getActivity(), true,
                        new PhotoUploader.PhotoUploaderListener() {
                            @Override
                            public void onPhotoChosenFromNetwork(String photoUrl) {

                            }

                            @Override
                            public void onPhotoChosenFromFile(String imageFilePath) {

                            }

                            @Override
                            public void onPhotoUploaded() {
                                mPhotoUploadDialog = new LoadingDialog(getActivity());
                                mPhotoUploadDialog.show();
                                loadUserInformation();
                            }

                            @Override
                            public void onError(String message) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                // The dialog is created only after a successful upload, so it may
                                // still be null here.
                                if (mPhotoUploadDialog != null && mPhotoUploadDialog.isShowing())
                                    mPhotoUploadDialog.dismiss();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                photoUploader.showModeChooser();
            } else {
                // Showing the list of pictures
                ((MainActivity) getActivity()).onClickOnPhoto(mUser);
            }
        }
    }

    /**
     * Called when user clicks on the button to edit profile information. This method is called by
     * the adapter
     */
    @Override
    public void onClickOnTopViewEdit() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            ArrayList<CriteriaGroup> infosGroups = new ArrayList<>();
            infosGroups.add(mTopViewItem.getDescriptionCriteriaGroup());
            activity.onProfileClickOnInfosEdit(infosGroups);
        }
    }

    /**
     * Called when user clicks on the bookmark button. This method is called by the adapter.
     */
    @Override
    public void onClickOnBookmark() {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("userIdTo", getUser().getUserId());

        Route.RouteEnum route;
        // Add or remove from favorites. User displayed is added to the current user favorites list
        if (mUser.getPSCTypes().contains(PSC.Type.FAVORITES)) {
            route = Route.RouteEnum.RemoveFromFavorites;
            mUser.getPSCTypes().remove(PSC.Type.FAVORITES);
        } else {
            route = Route.RouteEnum.AddToFavorites;
            mUser.getPSCTypes().add(PSC.Type.FAVORITES);
            toast(String.format(getString(R.string.notif_add_favorites), mUser.getPseudo()));
        }

        ws.callService(getActivity(), route, params, null, this);
        mProfileAdapter.notifyDataSetChanged();
    }

    /**
     * Called when user clicks on the woman selection button. This method is called by the adapter
     */
    @Override
    public void onClickOnSelection() {
        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("userIdTo", getUser().getUserId());

        Route.RouteEnum route;
        // Add or remove from woman selection. User displayed is added to the current user woman
        // selection list
        if (mUser.getPSCTypes().contains(PSC.Type.WOMAN_FAVORITES)) {
            route = Route.RouteEnum.RemoveFromSelection;
            mUser.getPSCTypes().remove(PSC.Type.WOMAN_FAVORITES);
        } else {
            route = Route.RouteEnum.AddToSelection;
            mUser.getPSCTypes().add(PSC.Type.WOMAN_FAVORITES);
            toast(String.format(getString(R.string.notif_add_woman_favorites), mUser.getPseudo()));
        }

        ws.callService(getActivity(), route, params, null, this);
        mProfileAdapter.notifyDataSetChanged();
    }

    /**
     * Reverts icon state of a given action. Called when an error has occurred when changing
     * favorites, woman selection or kiss state.
     *
     * @param route Action to undo.
     */
    private void handleRevertAction(Route.RouteEnum route) {
        switch (route) {
            case AddToFavorites:
                mUser.getPSCTypes().remove(PSC.Type.FAVORITES);
                break;
            case RemoveFromFavorites:
                mUser.getPSCTypes().add(PSC.Type.FAVORITES);
                break;
            case AddToSelection:
                mUser.getPSCTypes().remove(PSC.Type.WOMAN_FAVORITES);
                break;
            case RemoveFromSelection:
                mUser.getPSCTypes().add(PSC.Type.WOMAN_FAVORITES);
                break;
            case Kiss:
                // The kiss state is flipped back rather than set, which mirrors the single toggle
                // done in onClickOnKiss.
                mUser.setKissed(!mUser.isKissed());
                break;
        }

        if (isAdded() && mProfileAdapter != null)
            mProfileAdapter.notifyDataSetChanged();
    }

    /**
     * Called when user clicks on the start chat button.
     */
    @Override
    public void onClickOnChat() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.requestStartChatFragment(mUser, null);
    }

    /**
     * Called when user clicks on the kiss button.
     */
    @Override
    public void onClickOnKiss() {
        // Sending kiss to the server
        if (!mUser.isKissed()) {
            if (WebServices.isConnectedToInternet(getActivity())) {
                WebServices ws = WebServices.getInstance();
                EasyMap params = new EasyMap();
                params.put("userIdTo", mUser.getUserId());
                ws.callService(getActivity(), new Route(Route.RouteEnum.Kiss), params, null, this);
                // This optimistic toggle is reverted in handleRevertAction when the Kiss request
                // fails.
                mUser.setKissed(!mUser.isKissed());
                mProfileAdapter.notifyDataSetChanged();
                toast(String.format(getString(R.string.notif_you_kissed_someone), mUser.getPseudo()));
            } else {
                toast(R.string.error_nointernet);
            }
        }
    }

    /**
     * Called when user clicks on the more options button.
     *
     * @param view View on which to show the popup menu.
     */
    @Override
    public void onClickOnMore(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.profile_actions_more_menu, popup.getMenu());

        // Finding which option should be displayed
        if (mUser.hasPictureAuthGiven()) {
            // The menu file holds both the give and revoke options. Only the one matching the
            // current authorization is left.
            popup.getMenu().removeItem(R.id.profile_more_auth_photo_give);
        } else {
            popup.getMenu().removeItem(R.id.profile_more_auth_photo_revoke);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Ids not listed return false so the click is not marked as handled.
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.profile_more_block:
                        onClickOnBlock();
                        break;
                    case R.id.profile_more_abuse:
                        onClickOnAbuse();
                        break;
                    case R.id.profile_more_auth_photo_give:
                    case R.id.profile_more_auth_photo_revoke:
                        onClickOnPhotoAuth();
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        popup.show();
    }

    /**
     * Called when user clicks on the option to give or revoke access to private photos.
     */
    public void onClickOnPhotoAuth() {
        boolean askToShow;
        if (!mUser.hasPictureAuthGiven()) {
            askToShow = true;
        } else {
            askToShow = false;
        }

        if (askToShow)
            MenuHelper.clickOnShowPrivatePhotos(getActivity(), mUser);
        else
            MenuHelper.clickOnHidePrivatePhotos(getActivity(), mUser);
    }

    /**
     * Called when user clicks on the option to report user.
     */
    public void onClickOnAbuse() {
        ((MainActivity) getActivity()).onProfileClickOnAbuse(mUser);
    }

    /**
     * Called when user clicks on the option to block user.
     */
    public void onClickOnBlock() {
        MenuHelper.clickOnBlockUser(getActivity(), mUser, null);
    }

    /**
     * Called when the user clicks on the edit menu of a group of criterias. Requests to edit the
     * criterias. This method is called by the ProfileAdapter.
     *
     * @param criteriaGroup Group of criterias to edit.
     */
    @Override
    public void onClickOnCriteriaEdit(CriteriaGroup criteriaGroup) {
        ArrayList<CriteriaGroup> groups = new ArrayList<>();
        groups.add(criteriaGroup);
        ((MainActivity) getActivity()).onProfileClickOnCriteriaEdit(groups, false);
    }

    /**
     * Called when the user clicks on the edit menu of the description. Requests to edit the
     * description.
     */
    @Override
    public void onClickOnDescriptionEdit() {
        ((MainActivity) getActivity()).onProfileClickOnDescriptionEdit(mUser);
    }

    /**
     * Called when the user clicks on the edit menu of the search criterias. Requests to edit the search
     * criterias.
     */
    @Override
    public void onClickOnSearchCriteriasEdit() {
        ((MainActivity) getActivity()).onProfileClickOnCriteriaEdit(
                getSearchItem().getSearchCriteriaGroups(), true);
    }

    /**
     * Called when the user clicks on the edit menu of the base search. Requests to edit the base
     * search.
     */
    @Override
    public void onClickOnBaseSearchEdit() {
        ((MainActivity) getActivity()).onProfileClickOnBaseSearchEdit();
    }

    /**
     * Shows the specified error message and stops the current loading.
     *
     * @param message Message to show to the user.
     */
    private void showErrorMessage(String message) {
        // Loading is stopped first so the size check below sees the list without the loading item
        // and without any hidden description or search items.
        stopLoading();
        if (isAdded()) {
            if (mProfileAdapter != null)
                mProfileAdapter.notifyDataSetChanged();

            if (message == null)
                message = getString(R.string.error_network_unknown);

            // More than one item means something besides the top item is on screen. The list is
            // then kept and the error is shown as a toast. With only the top item left, the
            // full-screen error container replaces it.
            if (mProfileItemsList != null && mProfileItemsList.size() > 1) {
                toast(message);
                hideErrorMessage();
            } else {
                mVgErrorContainer.setVisibility(View.VISIBLE);
                TextView tvError = (TextView) mVgErrorContainer.findViewById(R.id.errorView);
                tvError.setText(message);
            }
        }
    }

    /**
     * Hides the error container.
     */
    private void hideErrorMessage() {
        mVgErrorContainer.setVisibility(View.GONE);
    }

    /**
     * Stops the current loading.
     */
    private void stopLoading() {
        // Both search flags are forced to loaded so no part of the screen keeps spinning after a
        // failure or a payment refusal.
        getDescriptionItem().setLoading(false);
        getSearchItem().setSearchCriteriasLoaded(true);
        getSearchItem().setBaseSearchLoaded(true);
        if (mTopViewItem != null)
            mTopViewItem.setLoading(false);

        if (mProfileItemsList != null) {
            if (mProfileItemsList.contains(getLoadingItem()))
                mProfileItemsList.remove(getLoadingItem());

            if (mProfileItemsList.contains(getDescriptionItem()) && !isDescriptionDisplayable())
                mProfileItemsList.remove(getDescriptionItem());

            // The search item stays only when the base search has at least one gender, even if
            // search criteria groups were loaded.
            if (mProfileItemsList.contains(getSearchItem()) && !isUserBaseSearchDisplayable())
                mProfileItemsList.remove(getSearchItem());
        }
    }

    /**
     * If a picture has been specified in {@link #requestShowPhoto(long)}, this method opens the
     * specified picture.
     */
    private void openPhotoList() {
        MainActivity activity = (MainActivity) this.getActivity();
        if (mRequestedPhotoId != null && activity != null) {
            for (Photo curPhoto : mUser.getPhotos(true)) {
                if (mRequestedPhotoId.equals(curPhoto.getId())) {
                    // The request is cleared only on a match, so the photo opens at most once. An
                    // id not yet found stays pending for the next call.
                    mRequestedPhotoId = null;
                    activity.onClickOnPhoto(mUser, curPhoto.getId());
                    break;
                }
            }
        }
    }
}
