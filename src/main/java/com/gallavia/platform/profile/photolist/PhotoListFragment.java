/*
 * Shows a user's photos in a ViewPager with a bottom bar, in one of two modes chosen by setUser:
 * edit mode for the connected user (add, access settings, delete, list of likers) or view mode for
 * anyone else (a like button). setUser and setRequestedPhotoId have to be called before the view
 * is created, because onViewCreated only wires the pager and buttons when mUser is set.
 * Web-service results change the Photo objects held by mUser and then notify the pager adapter. A
 * DataSetObserver on that adapter funnels every change into updateBottomInfos, so mUser's photo
 * list and mCurrentIndex are the shared state that the bar, the indicator and every action read.
 * Tapping a photo toggles the activity's fullscreen mode, and a delayed Handler restores it after
 * UI_SHOWN_DURATION unless a popup cancels that first.
 */
package com.gallavia.platform.profile.photolist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.PhotoUploader;
import com.gallavia.platform.ui.EZLinearLayout;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.EZView;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class PhotoListFragment extends MainFragment implements WebServices.WebServicesCallbacks, View.OnClickListener {
    /**
     * Delay in milliseconds (3000) before fullscreen or low-profile mode is re-applied after the
     * controls or system bars were shown.
     */
    private static final int UI_SHOWN_DURATION = 3000;

    /**
     * Position of the visible page, used as an index into mUser.getPhotos(true) and into the page
     * indicator's children; every action on "the current photo" reads it.
     */
    int mCurrentIndex = 0;
    private User mUser;
    /**
     * Id of a photo to jump to once the pager exists; showRequestedPhoto clears it on a match so
     * the jump happens once.
     */
    private Long mRequestedPhotoId;
    /**
     * True when the shown user is the connected user; switches the bottom bar between the like
     * button and the edit controls.
     */
    boolean mIsInEditMode;
    LoadingDialog mLoadingDialog;
    View mView;
    ViewPager mViewPager;
    EZLinearLayout mBtnLike;
    ViewGroup mVgMainIndicator;
    ViewGroup mVgPrivateIndicator;
    ViewGroup mPageIndicatorContainer;
    EZTextView mBtnAdd;
    ViewGroup mBtnLikeList;
    EZTextView mBtnSettings;
    /**
     * Kept as a field so loadListLikeUsers can refresh the list popup while it is open.
     */
    ListPopupWindow mPopupLikeList;
    SimpleUserListAdapter mPopupLikeListAdapter;
    PopupMenu mPopupSettings;
    /**
     * Handler and Runnable of the last scheduled fullscreen restore, kept so
     * stopScheduledFullscreen can cancel it.
     */
    Handler mFullscreenHandler;
    Runnable mFullscreenRunnable;
    /**
     * Liker lists keyed by photo id. An empty list is stored before its request is sent, so a
     * second call for the same photo sends no request; the entry is removed again if the request
     * fails, which allows a retry.
     */
    HashMap<Long, ArrayList<SimpleUserListItem>> mUsersListLike;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.photolist_layout, container, false);

        // On JB and above, listen to UI visibility changes to restore fullscreen after it was temporarily deactivated
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Visibility is compared for exact equality with the low-profile flag, so any other
            // combination of flags (the bars shown by a touch, for example) schedules low profile
            // to be set again after UI_SHOWN_DURATION.
            mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                        // Restore the low profile flag after a delay, only if the activity is still in fullscreen
                        Handler handler = new Handler();
                        Runnable tmpFullscreenRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The runnable fires three seconds later, so the SDK level, the
                                // activity and its fullscreen state are checked again at that
                                // time; if the activity has left fullscreen, nothing is applied.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getActivity() != null && ((MainActivity)getActivity()).isInFullScreen()) {
                                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                }
                            }
                        };
                        // This Handler is local and is not kept in mFullscreenHandler, so
                        // stopScheduledFullscreen does not affect this post.
                        handler.postDelayed(tmpFullscreenRunnable, UI_SHOWN_DURATION);
                    }
                }
            });
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view lookup and listener depends on mUser, so setUser has to have been called
        // before the view is created.
        if (mUser != null) {
            mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
            // The adapter gets the edit flag; its listener sends "ask permission" taps to the chat
            // screen and content taps to the fullscreen toggle.
            mViewPager.setAdapter(new PhotoListPagerAdapter(getActivity(), mUser, mIsInEditMode, new PhotoListPagerAdapter.PhotoListListener() {
                @Override
                public void onPermissionAskClicked() {
                    askPermission();
                }

                @Override
                public void onContentClicked(View v) {
                    mFullscreenClickListener.onClick(v);
                }
            }));
            // Every notifyDataSetChanged on the adapter (likes, access change, delete, user
            // reload) refreshes the bottom bar through this observer.
            mViewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    updateBottomInfos();
                }
            });
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The indicator is moved using the old index before mCurrentIndex is
                    // overwritten; after that, the bar and the liker list follow the new page.
                    changePageIndicator(mCurrentIndex, position);
                    mCurrentIndex = position;
                    updateBottomInfos();
                    mView.requestLayout();
                    // Fetches likers for the newly shown photo unless they are already cached.
                    loadListLikeUsers();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mBtnLike = (EZLinearLayout) view.findViewById(R.id.btn_like);
            mBtnLike.setOnClickListener(this);
            mPageIndicatorContainer = (ViewGroup)view.findViewById(R.id.vg_page_indicator_container);
            mVgMainIndicator = (ViewGroup) view.findViewById(R.id.vg_main_indicator);
            mVgPrivateIndicator = (ViewGroup) view.findViewById(R.id.vg_private_indicator);
            mBtnAdd = (EZTextView) view.findViewById(R.id.btn_add);
            mBtnAdd.setOnClickListener(this);
            mBtnLikeList = (ViewGroup) view.findViewById(R.id.btn_like_list);
            mBtnLikeList.setOnClickListener(this);
            mBtnSettings = (EZTextView) view.findViewById(R.id.btn_settings);
            mBtnSettings.setOnClickListener(this);
            // The first fill of the bar comes after all bar views are found, because
            // updateBottomInfos dereferences each of them.
            updateBottomInfos();

            // The like status of all photos and the liker list of the current photo are requested
            // independently. The first reaches the shared onWebResult; the second reaches its own
            // callback in loadListLikeUsers.
            loadLikeStatus();
            loadListLikeUsers();

            if (!isLoaded()) {
                showRequestedPhoto();
            }
        }
        super.onViewCreated(view, savedInstanceState);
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
    public boolean displayShortcuts() {
        return false;
    }

    @Override
    public boolean displayActionBar() {
        return false;
    }

    @Override
    public String getDisplayTitle(Context context) {
        // In view mode the owner's pseudo is formatted into the title, so mUser must be set before
        // the title is asked for.
        return mIsInEditMode ? context.getString(R.string.photolist_edit_title) : String.format(context.getString(R.string.photolist_title), mUser.getPseudo());
    }

    public void setUser(User user) {
        mUser = user;
        // Edit mode holds exactly when the given user is a ConnectedUser.
        mIsInEditMode = mUser instanceof ConnectedUser;
    }

    public void setRequestedPhotoId(Long requestedPhotoId) {
        mRequestedPhotoId = requestedPhotoId;
    }

    //################ LIKES
    private void loadLikeStatus() {
        // No parameters are sent; the result reaches this fragment's onWebResult, which parses the
        // likes into mUser and refreshes the pager.
        WebServices ws = WebServices.getInstance();
        ws.callService(getActivity(), Route.RouteEnum.PhotoAllLikes, null, this);
    }

    @Override
    public void onClick(View v) {
        // Routes the four bottom-bar buttons by view id; taps on other views fall through to
        // default and do nothing.
        switch (v.getId()) {
            case R.id.btn_like:
                onClickOnLike();
                break;
            case R.id.btn_add:
                onClickOnAdd();
                break;
            case R.id.btn_like_list:
                onClickOnListLike();
                break;
            case R.id.btn_settings:
                onClickOnSettings();
                break;
            default:
                break;
        }
    }

    private void onClickOnLike() {
        // The update is optimistic: the local like state and the button flip at once, and
        // onWebResult flips them back if the call fails or answers false. Example: an unliked
        // photo becomes liked locally and createPhotoLikeRoute(true) is sent.
        if (mUser.getPhotos(true).size() > mCurrentIndex) {
            Photo photoLiked = mUser.getPhotos(true).get(mCurrentIndex);
            boolean previouslyLiked = photoLiked.isLikedByConnectedUser();
            photoLiked.setLikedByConnectedUser(!previouslyLiked);
            mBtnLike.setSelectedState(!previouslyLiked);

            // Call webservice to (un)like the picture
            WebServices ws = WebServices.getInstance();
            EasyMap params = new EasyMap();
            params.put("id", photoLiked.getId());
            // The argument is the negation of previouslyLiked: true asks for a like, false for an
            // unlike.
            Route route = new Route().createPhotoLikeRoute(previouslyLiked ? false : true);
            // The photo travels in PhotoListCallerExtras so the shared onWebResult knows which
            // photo to revert.
            ws.callService(getActivity(), route, params, new PhotoListCallerExtras(photoLiked), this);
        }
    }

    private void onClickOnAdd() {
        // Only onPhotoUploaded and onError act; choosing from the network or a file, and
        // cancelling, do nothing here.
        PhotoUploader photoUploader = new PhotoUploader((BaseActivity) getActivity(), true, new PhotoUploader.PhotoUploaderListener() {
            @Override
            public void onPhotoChosenFromNetwork(String photoUrl) {

            }

            @Override
            public void onPhotoChosenFromFile(String imageFilePath) {

            }

            @Override
            public void onPhotoUploaded() {
                // The loading dialog covers the user reload and is dismissed at the end of its
                // callback on both success and failure.
                mLoadingDialog = new LoadingDialog(getActivity());
                mLoadingDialog.show();

                // Reload user informations to have the new photo displayed
                WebServices ws = WebServices.getInstance();
                EasyMap params = new EasyMap();
                params.put("id", mUser.getUserId());
                // After an upload, the whole user is fetched again so that getPhotos includes the
                // new photo.
                ws.callService(getActivity(), Route.RouteEnum.User, params, null, new WebServices.WebServicesCallbacks() {
                    @Override
                    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                        if (resultCode.isSuccess() && resultJSon.isValid()) {
                            // Update user JSon results
                            mUser.parseFromUserResult(getActivity(), resultJSon);

                            // And move page to the new added photo
                            if (mViewPager != null && mViewPager.getAdapter() != null) {
                                mViewPager.getAdapter().notifyDataSetChanged();
                                // getCount() is one past the last index; ViewPager clamps it, so
                                // the pager scrolls to the last page.
                                mViewPager.setCurrentItem(mViewPager.getAdapter().getCount(), true);
                            }
                        } else {
                            // Failed to load user informations after photo added, inform user
                            if (isAdded()) {
                                // The toast needs an attached fragment, so failures are only
                                // reported while it is added.
                                toast(resultJSon.getMessage(context, true));
                            }
                        }

                        // Runs on both paths, so on success the adapter is notified twice.
                        if (mViewPager != null && mViewPager.getAdapter() != null) {
                            mViewPager.getAdapter().notifyDataSetChanged();
                        }
                        if (mLoadingDialog != null) {
                            mLoadingDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {

            }
        });
        photoUploader.showModeChooser();
    }

    private void onClickOnListLike() {
        // The liker list shows only when an entry for the current photo exists in the cache. An
        // entry that is still loading is an empty list; it shows empty and fills once
        // loadListLikeUsers' callback notifies mPopupLikeListAdapter.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && mUsersListLike != null) {
            final long curPhotoId = mUser.getPhotos(true).get(mCurrentIndex).getId();
            final ArrayList<SimpleUserListItem> userListItems = mUsersListLike.get(curPhotoId);
            if (userListItems != null) {
                mPopupLikeListAdapter = new SimpleUserListAdapter(mainActivity, userListItems);
                mPopupLikeList = new ListPopupWindow(getActivity());
                mPopupLikeList.setAdapter(mPopupLikeListAdapter);
                // Anchored to the like-list button, with a fixed width taken from a dimension
                // resource.
                mPopupLikeList.setAnchorView((View)mBtnLikeList);
                mPopupLikeList.setContentWidth(mainActivity.getResources().getDimensionPixelSize(R.dimen.popup_width_normal));
                mPopupLikeList.setModal(true);
                mPopupLikeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only user items open a profile. The dismiss listener is cleared first,
                        // so leaving for the profile does not turn fullscreen back on.
                        if (mainActivity != null && isAdded() && userListItems.get(position) instanceof SimpleUserListUserItem) {
                            mainActivity.requestDisplayUserProfile(((SimpleUserListUserItem) userListItems.get(position)).getUser());
                            mPopupLikeList.setOnDismissListener(null);
                            mPopupLikeList.dismiss();
                        }
                    }
                });
                // Any other way of closing the popup restores fullscreen.
                mPopupLikeList.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        startFullScreen();
                    }
                });
                mPopupLikeList.show();
                // Cancels a pending fullscreen restore so it cannot hide the controls while the
                // popup is open.
                stopScheduledFullscreen();
            }
        }
    }

    private void loadListLikeUsers() {
        // Liker lists are loaded only in edit mode and only when the user has at least one photo.
        if (getActivity() != null && mUser != null && mIsInEditMode && mUser.getPhotos(true).size() > 0) {
            if (mUsersListLike == null) {
                mUsersListLike = new HashMap<Long, ArrayList<SimpleUserListItem>>();
            }

            // Try to get userlist items, else load all users who liked this photo
            final long curPhotoId = mUser.getPhotos(true).get(mCurrentIndex).getId();
            // The same list object is cached and captured by the callback, which fills it in
            // place. Because of this, a popup already showing that list sees the users after the
            // adapter is notified.
            if (mUsersListLike.get(curPhotoId) == null) {
                final ArrayList<SimpleUserListItem> userListItems = new ArrayList<SimpleUserListItem>();
                mUsersListLike.put(curPhotoId, userListItems);

                EasyMap params = new EasyMap();
                params.put("pictureId", mUser.getPhotos(true).get(mCurrentIndex).getId());
                WebServices ws = WebServices.getInstance();
                ws.callService(getActivity(), Route.RouteEnum.ListLikesPhoto, params, new WebServices.WebServicesCallbacks() {
                    @Override
                    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                        boolean success = false;

                        // Parse the results and create user items that will be used to display users into list and request user when item clicked
                        if (resultCode.isSuccess() && resultJSon.isValid()) {
                            // Each non-null entry of "items" becomes a SimpleUserListUserItem. A
                            // successful response without an "items" array still counts as a
                            // failure, so its cache entry is dropped.
                            JSONArray usersJsonArray = EZJson.getJSONArray(resultJSon, "items");
                            if (usersJsonArray != null) {
                                for (int iUser = 0; iUser < usersJsonArray.length(); iUser++) {
                                    EZJson userJson = EZJson.getEZJsonInArray(usersJsonArray, iUser);
                                    if (userJson != null) {
                                        // Parse the user data and add him to list
                                        User user = User.createUserFromUserListRoute(context, userJson);
                                        SimpleUserListUserItem userItem = new SimpleUserListUserItem(user);
                                        userListItems.add(userItem);
                                    }
                                }
                                success = true;
                            }
                        }

                        // Remove users list items from mUsersListLike to try later if error
                        if (!success && mUsersListLike != null) {
                            mUsersListLike.remove(curPhotoId);
                        }

                        if (mPopupLikeListAdapter != null) {
                            mPopupLikeListAdapter.notifyDataSetChanged();
                        }
                        // Refreshes the counter; the bar shows the like-list button only once the
                        // list is non-empty.
                        updateBottomInfos();
                    }
                });
            }

            // If list is showed, refresh it now
            if (mPopupLikeListAdapter != null && mPopupLikeList != null) {
                mPopupLikeListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onClickOnSettings() {
        // Menu items are pruned by the current photo's access. Example: a DEFAULT (main) photo
        // loses make-main and make-public, which leaves make-private and delete; a CENSORED photo
        // keeps only delete among the four handled items.
        if (getActivity() != null && mUser.getPhotos(true).size() > 0) {
            final Photo photo = mUser.getPhotos(true).get(mCurrentIndex);
            mPopupSettings = new PopupMenu(getActivity(), mBtnSettings);
            MenuInflater inflater = mPopupSettings.getMenuInflater();
            Menu settingsMenu = mPopupSettings.getMenu();
            inflater.inflate(R.menu.photolist_edit_settings_menu, settingsMenu);

            if (photo.getAccess() == Photo.PhotoAccess.DEFAULT) {
                settingsMenu.removeItem(R.id.photolist_edit_menu_make_main);
            }

            if (photo.getAccess() == Photo.PhotoAccess.PRIVATE) {
                settingsMenu.removeItem(R.id.photolist_edit_menu_make_private);
            } else {
                settingsMenu.removeItem(R.id.photolist_edit_menu_make_public);
            }

            if (photo.getAccess() == Photo.PhotoAccess.CENSORED) {
                settingsMenu.removeItem(R.id.photolist_edit_menu_make_main);
                settingsMenu.removeItem(R.id.photolist_edit_menu_make_private);
                settingsMenu.removeItem(R.id.photolist_edit_menu_make_public);
            }
            mPopupSettings.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.photolist_edit_menu_make_private:
                            changePhotoAccess(Photo.PhotoAccess.PRIVATE);
                            break;
                        case R.id.photolist_edit_menu_make_public:
                            changePhotoAccess(Photo.PhotoAccess.ALL);
                            break;
                        case R.id.photolist_edit_menu_make_main:
                            changePhotoAccess(Photo.PhotoAccess.DEFAULT);
                            break;
                        case R.id.photolist_edit_menu_delete:
                            onClickOnDelete();
                            break;
                    }
                    // The click is reported as consumed for every item, including ids the switch
                    // does not handle.
                    return true;
                }
            });
            mPopupSettings.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    // Closing the menu restores fullscreen; the pending restore is cancelled right
                    // after showing it, just as for the liker popup.
                    startFullScreen();
                }
            });
            mPopupSettings.show();
            stopScheduledFullscreen();
        }
    }

    private void changePhotoAccess(final Photo.PhotoAccess newAccess) {
        mLoadingDialog = new LoadingDialog(getActivity());
        mLoadingDialog.show();

        // The photo is captured when the request starts, so a page change during the call does not
        // change which photo receives the new access.
        final Photo photo = mUser.getPhotos(true).get(mCurrentIndex);

        WebServices ws = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("id", photo.getId());
        params.put("action", newAccess.getWebserviceParamValue());
        ws.callService(getActivity(), Route.RouteEnum.SavePhotoAccess, params, new WebServices.WebServicesCallbacks() {
            @Override
            public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                // Success needs both a successful call and a true "text" field in the result.
                if (resultCode.isSuccess() && resultJSon.getBoolean("text")) {
                    // Only one main photo: the previous main photo becomes public
                    if (newAccess == Photo.PhotoAccess.DEFAULT) {
                        for (Photo curPhoto : mUser.getPhotos(true)) {
                            if (curPhoto.getAccess() == Photo.PhotoAccess.DEFAULT) {
                                curPhoto.setAccess(Photo.PhotoAccess.ALL);
                            }
                        }
                    }

                    // Apply the new access to the photo
                    photo.setAccess(newAccess);

                    if (mViewPager != null && mViewPager.getAdapter() != null) {
                        mViewPager.getAdapter().notifyDataSetChanged();
                        if (newAccess == Photo.PhotoAccess.DEFAULT) {
                            // A new main photo makes the pager jump to the first page.
                            mViewPager.setCurrentItem(0, true);
                        }
                    }
                } else {
                    if (isAdded()) {
                        // Failed to change access, inform user
                        toast(resultJSon.getMessage(context, true));
                    }
                }
                // The loading dialog is dismissed on both the success and failure paths.
                mLoadingDialog.dismiss();
            }
        });
    }

    /**
     * The confirmation dialog is shown only while the fragment is attached. The photo to delete is
     * read at mCurrentIndex when the user confirms, not when the menu was opened.
     */
    private void onClickOnDelete() {
        if (isAdded() && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.photolist_delete_message)
                .setCancelable(true)
                    .setPositiveButton(R.string.common_delete_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mLoadingDialog = new LoadingDialog(getActivity());
                            mLoadingDialog.show();

                            final Photo photo = mUser.getPhotos(true).get(mCurrentIndex);

                            WebServices ws = WebServices.getInstance();
                            EasyMap params = new EasyMap();
                            params.put("id", photo.getId());
                            ws.callService(getActivity(), Route.RouteEnum.DeletePhoto, params, new WebServices.WebServicesCallbacks() {
                                @Override
                                public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
                                    if (resultCode.isSuccess() && resultJSon.getBoolean("text")) {
                                        // Success deleting, update photolist
                                        mUser.getPhotos(true).remove(photo);

                                        if (mViewPager != null && mViewPager.getAdapter() != null) {
                                            mViewPager.getAdapter().notifyDataSetChanged();
                                        }

                                        // With no photo left, the fragment leaves the screen the
                                        // same way a back press does.
                                        if (isAdded() && mUser.getPhotos(true).size() == 0) {
                                            // No photo left: handle same as back pressed
                                            getActivity().onBackPressed();
                                        }
                                    } else {
                                        if (isAdded()) {
                                            // Failed to delete, inform user
                                            toast(resultJSon.getMessage(context, true));
                                        }
                                    }
                                    mLoadingDialog.dismiss();
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.common_cancel_button, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void askPermission() {
        // Opens a chat with the shown user, prefilled with a request message, when a private
        // photo's permission button is tapped.
        MainActivity activity = getMainActivity();
        if (activity != null) {
            String preFilledMessage = getString(R.string.photolist_private_askmessage);
            activity.requestStartChatFragment(mUser, preFilledMessage);
        }
    }

    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
        if (getActivity() != null) {
            if (resultCode.isSuccess() && resultJSon.isValid()) {
                if (route == Route.RouteEnum.PhotoAllLikes) {
                    mUser.parseLikesFromAllLikes(context, resultJSon);
                    mViewPager.getAdapter().notifyDataSetChanged();
                } else if (route == Route.RouteEnum.PhotoLike && !resultJSon.getBoolean("text")) {
                    // Revert the like/unlike
                    handleLikeRevert(((PhotoListCallerExtras)callerExtras).photo);
                }
            } else {
                // Revert the like/unlike
                if (route == Route.RouteEnum.PhotoLike) {
                    handleLikeRevert(((PhotoListCallerExtras) callerExtras).photo);
                }

                if (isAdded()) {
                    toast(resultJSon.getMessage(context, true));
                }
            }
        }
    }

    private void handleLikeRevert(Photo photo) {
        // Reverting flips the flag again instead of restoring a saved value. The adapter refresh
        // fires the observer, which brings the like button back in step with the photo.
        photo.setLikedByConnectedUser(!photo.isLikedByConnectedUser());
        if (isAdded()) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Carries the photo of a like request through the web-service call to its result.
     */
    private class PhotoListCallerExtras extends CallerExtras {
        public Photo photo;

        private PhotoListCallerExtras(Photo photo) {
            this.photo = photo;
        }
    }

    //################ INDICATOR
    private void initPageIndicator(int number) {
        // The indicator is rebuilt only when the photo count changes, for example from 4 to 3
        // after a delete, and the dot at mCurrentIndex is selected during the rebuild. When the
        // count is the same, selection is left to changePageIndicator.
        if (number != mPageIndicatorContainer.getChildCount()) {
            mPageIndicatorContainer.removeAllViews();
            for (int iIndicator = 0; iIndicator < number; iIndicator++) {
                EZView view = (EZView) LayoutInflater.from(getActivity()).inflate(R.layout.page_indicator_layout, mPageIndicatorContainer, false);
                if (iIndicator == mCurrentIndex) {
                    view.setSelectedState(true);
                }
                mPageIndicatorContainer.addView(view);
            }
        }
    }

    /**
     * Both indexes must be valid children of the indicator container, which they are when
     * initPageIndicator last ran with the current photo count.
     */
    private void changePageIndicator(int from, int to) {
        ((EZView)mPageIndicatorContainer.getChildAt(from)).setSelectedState(false);
        ((EZView)mPageIndicatorContainer.getChildAt(to)).setSelectedState(true);
    }

    private void updateBottomInfos() {
        // Does nothing when mCurrentIndex is not below the photo count, for example when the list
        // is empty.
        if (mUser.getPhotos(true).size() > mCurrentIndex) {
            Photo photo = mUser.getPhotos(true).get(mCurrentIndex);
            initPageIndicator(mUser.getPhotos(true).size());

            mBtnLike.setSelectedState(photo.isLikedByConnectedUser());
            // The like button shows only in view mode, for a photo that has passed review and is
            // either public or covered by a granted permission. Example: a private photo without
            // the permission hides it.
            mBtnLike.setVisibility(mIsInEditMode == false && (photo.isPrivate() == false || mUser.hasPictureAuthGranted()) && photo.hasPassedReview() ? View.VISIBLE : View.GONE);
            mVgMainIndicator.setVisibility(mIsInEditMode && photo.getAccess() == Photo.PhotoAccess.DEFAULT ? View.VISIBLE : View.GONE);
            mVgPrivateIndicator.setVisibility(mIsInEditMode && photo.isPrivate() ? View.VISIBLE : View.GONE);
            mBtnAdd.setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);
            mBtnSettings.setVisibility(mIsInEditMode ? View.VISIBLE : View.GONE);

            // Update list like users
            Integer listLikeNumber = null;
            // The counter is set and the button shown only for a cached, non-empty list; a photo
            // with no likers, or one still loading, hides the button.
            if (mUsersListLike != null && mUsersListLike.get(photo.getId()) != null && mUsersListLike.get(photo.getId()).size() > 0) {
                listLikeNumber = mUsersListLike.get(photo.getId()).size();
                ((EZTextView)mBtnLikeList.findViewById(R.id.btn_like_list_counter)).setText(Integer.toString(listLikeNumber));
            }
            mBtnLikeList.setVisibility(mIsInEditMode && listLikeNumber != null ? View.VISIBLE : View.GONE);
        }
    }

    //################ Fullscreen
    View.OnClickListener mFullscreenClickListener = new View.OnClickListener() {
        // A tap on a photo leaves fullscreen (and schedules a return to it) when the activity is
        // in fullscreen, and enters fullscreen otherwise.
        @Override
        public void onClick(View v) {
            if (isAdded()) {
                if (getActivity() != null && ((MainActivity) getActivity()).isInFullScreen()) {
                    stopFullScreen(true);
                } else {
                    startFullScreen();
                }
            }
        }
    };

    private void startFullScreen() {
        MainActivity mainActivity = (MainActivity)getActivity();
        // Any pending restore is cancelled before fullscreen is requested, so a delayed runnable
        // does not request it a second time.
        if (isAdded() && mainActivity != null && !mainActivity.isInFullScreen()) {
            stopScheduledFullscreen();
            mainActivity.requestFullScreen(true);
        }
    }

    /**
     * When scheduleRequestFullscreen is true, fullscreen comes back after UI_SHOWN_DURATION unless
     * a popup cancels it first. Each call replaces the stored Handler and Runnable with new ones.
     */
    private void stopFullScreen(boolean scheduleRequestFullscreen) {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (isAdded() && mainActivity != null && mainActivity.isInFullScreen()) {
            mainActivity.quitFullScreen(true);
            if (scheduleRequestFullscreen) {
                mFullscreenHandler = new Handler();
                mFullscreenRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            startFullScreen();
                        }
                    }
                };
                mFullscreenHandler.postDelayed(mFullscreenRunnable, UI_SHOWN_DURATION);
            }
        }
    }

    /**
     * Cancels only the restore held in the fields, which is the most recently scheduled one.
     */
    private void stopScheduledFullscreen() {
        if (mFullscreenHandler != null && mFullscreenRunnable != null) {
            mFullscreenHandler.removeCallbacks(mFullscreenRunnable);
        }
    }

    //################ Others
    private void showRequestedPhoto() {
        // A linear search by id; on a match the id is cleared and the pager scrolls to that page.
        // If no photo matches, the id stays set.
        if (isAdded() && mRequestedPhotoId != null && mUser != null && mViewPager != null) {
            ArrayList<Photo> photos = mUser.getPhotos(true);
            for (int iPhoto = 0; iPhoto < photos.size(); iPhoto ++) {
                Photo curPhoto = photos.get(iPhoto);
                if (mRequestedPhotoId.equals(curPhoto.getId())) {
                    mRequestedPhotoId = null;
                    mViewPager.setCurrentItem(iPhoto, true);
                    return;
                }
            }
        }
    }
}
