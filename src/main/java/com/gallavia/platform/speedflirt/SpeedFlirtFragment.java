/*
 * Abstract screen that shows a queue of speed-flirt users, fetches more from the SpeedFlirt route
 * and sends a yes or no for users. mItems is the queue, and mItems.get(0) is the current user
 * whose description and location fill the info panel; subclasses draw the cards through
 * onResultsLoaded, onLeftClicked and onRightClicked. loadResults appends new users not already
 * queued, and removeFirst drops the head and asks for more once five or fewer remain. sendAction
 * charges a credit and puts the user back at the head if payment is required. mViewState records
 * the last loading outcome so a rebuilt view can redraw the matching panel, and sendAction and
 * showNoResult dereference mType, so setType has to be called before they run.
 */
package com.gallavia.platform.speedflirt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.PSC.Type;
import com.gallavia.platform.R;
import com.gallavia.platform.ReviewStatus;
import com.gallavia.platform.User;
import com.gallavia.platform.UserSearch;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.pay.PaidFeaturePopup;
import com.gallavia.platform.pay.PaidFeaturePopup.PaidFeaturePopupListener;
import com.gallavia.platform.pay.PurchaseFragment.PurchaseReason;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.ErrorView.ErrorViewListener;
import com.gallavia.platform.ui.LoadingView;
import com.gallavia.platform.ui.NoResultView;
import com.gallavia.platform.ui.NoResultView.NoResultViewListener;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class SpeedFlirtFragment extends MainFragment implements View.OnClickListener
{
    protected View mView;
    protected ArrayList<User> mItems;
    /**
     * Users whose yes or no request is still in flight. They are excluded from load requests
     * alongside the queue, and each is removed when its response arrives.
     */
    private ArrayList<User> mActionPendingUsers;
    protected Type mType;

    private static final String FIELD_RESULTS = "listData";
    private static final String SPEEDFLIRT_EXCLUDE = "exclude";
    /**
     * When removeFirst leaves this many users or fewer, a new batch is requested.
     */
    private static final int RELOAD_THRESHOLD = 5;

    private ViewGroup mSpeedFlirtContainer;
    private ViewGroup mErrorContainer;
    private ViewGroup mDescriptionContainer;

    private EZTextView mBtnRight;
    private EZTextView mBtnLeft;
    private EZTextView mBtnInfos;
    private EZTextView mTvDescription;
    private EZTextView mTvLocation;
    private EZTextView mBtnInfosClose;

    private PaidFeaturePopup mPaidFeaturePopup;

    private enum ViewStatus {Loading, Error, NoResult, Idle}

    /**
     * The last loading outcome, replayed by onViewCreated when the view is rebuilt while the
     * fragment keeps its data.
     */
    protected ViewStatus mViewState = ViewStatus.Idle;
    private String mLastErrorMessage = null; // Garde la derniere erreur pour reaffichage eventuel

    /**
     * A copy of the connected user's base search, taken at each onViewCreated. For SPEEDFLIRT_MAN,
     * a difference found on the next view creation triggers a full reload.
     */
    private UserSearch mLastUserSearch;

    /**
     * Picks the subclass for the running platform: SpeedFlirtFragmentV14 from Ice Cream Sandwich
     * (API 14) on, and SpeedFlirtFragmentLegacy below it.
     */
    public static Class<? extends SpeedFlirtFragment> getSupportedClass()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            return SpeedFlirtFragmentV14.class;
        }
        return SpeedFlirtFragmentLegacy.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.speedflirt_layout, container, false);
        // When super reports the fragment as already loaded, the existing lists are kept, so a
        // recreated view reuses its queue and pending users.
        if (!super.isLoaded())
        {
            mItems = new ArrayList<User>();
            mActionPendingUsers = new ArrayList<User>();
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mSpeedFlirtContainer = (ViewGroup) mView.findViewById(R.id.vg_speeflirt_container);
        mErrorContainer = (ViewGroup) mView.findViewById(R.id.vg_error_container);
        mDescriptionContainer = (ViewGroup) mView.findViewById(R.id.vg_infos_container);

        // Making the panel clickable with this fragment as listener routes taps to onClick, whose
        // default case ignores them, so touches on the panel do not reach the cards beneath.
        mDescriptionContainer.setClickable(true);
        mDescriptionContainer.setOnClickListener(this);

        if (!super.isLoaded())
        {
            loadResults();
        }
        else
        {
            // Redraws the panel matching the stored state instead of fetching again; Idle means
            // the queue was on screen.
            switch (mViewState)
            {
                case Error:
                    showError(mLastErrorMessage);
                    break;

                case NoResult:
                    showNoResult();
                    break;

                case Loading:
                    showLoading();
                    break;

                case Idle:
                default:
                    onResultsLoaded();
                    break;
            }

            // l'utilisateur a changé sa recherche, il faut recharger
            if (mType == Type.SPEEDFLIRT_MAN)
            {
                // Compares against the snapshot taken by the previous onViewCreated, because the
                // new snapshot is only taken below. A changed search empties the queue, redraws it
                // empty and fetches again.
                if (mLastUserSearch != null && !mLastUserSearch.equals(ConnectedUser.getInstance(getActivity()).getBaseSearch()))
                {
                    mItems.clear();
                    onResultsLoaded();
                    loadResults();
                }
            }
        }

        if (ConnectedUser.getInstance(getActivity()).getBaseSearch() != null)
        {
            mLastUserSearch = new UserSearch();
            // copyInto fills a separate UserSearch, so the stored value is an object apart from
            // the connected user's own base search.
            UserSearch.copyInto(ConnectedUser.getInstance(getActivity()).getBaseSearch(), mLastUserSearch);
        }

        //Boutons
        mBtnLeft = (EZTextView) mView.findViewById(R.id.btn_left);
        mBtnLeft.setOnClickListener(this);

        mBtnRight = (EZTextView) mView.findViewById(R.id.btn_right);
        mBtnRight.setOnClickListener(this);
        mBtnRight.setTextColorName(mType == Type.SPEEDFLIRT_WOMAN ? getString(R.string.color_good_button_background) : getString(R.string.color_good_button_background));
        mBtnRight.setText(mType == Type.SPEEDFLIRT_WOMAN ? getString(R.string.icon_cart) : getString(R.string.icon_heart));
        mBtnRight.setDrawableColorName(mType == Type.SPEEDFLIRT_WOMAN ? getString(R.string.color_background) : getString(R.string.color_background));

        // Detail de la personne selected
        mBtnInfos = (EZTextView) mView.findViewById(R.id.btn_info);
        mBtnInfos.setOnClickListener(this);
        mTvDescription = (EZTextView) mView.findViewById(R.id.tv_description);
        mTvLocation = (EZTextView) mView.findViewById(R.id.tv_location);
        mBtnInfosClose = (EZTextView) mView.findViewById(R.id.btn_infos_close);
        mBtnInfosClose.setOnClickListener(this);
        // Filled now so the panel matches the head of a queue that may have survived a view
        // recreation.
        updateInfos();

        super.onViewCreated(view, savedInstanceState);
    }

    public void setType(Type type)
    {
        mType = type;
    }

    @Override
    public boolean stackFragmentForBack()
    {
        return false;
    }

    @Override
    public boolean keepInMemory()
    {
        return true;
    }

    @Override
    public String getShortCutName()
    {
        return EZShortCutBar.TAB_SPEEDFLIRT_MAN;
    }

    @Override
    public String getDisplayTitle(Context context)
    {
        // Falls back to the man speed-flirt label when no type has been set yet.
        return mType != null ? mType.getDisplayName(context) : context.getString(R.string.shortcut_speedflirt_man);
    }

    public void removeFirst()
    {
        // The guard lets an empty queue pass without throwing, and the refill and empty-state
        // checks below still run.
        if (mItems.size() > 0)
        {
            mItems.remove(0);
        }

        updateInfos();

        // For example, with 6 users the head is removed and 5 remain, which meets the threshold
        // and starts a load. loadResults itself ignores the call while a load is already running.
        if (mItems.size() <= RELOAD_THRESHOLD)
        {
            loadResults();
        }

        if (mItems.size() == 0)
        {
            // When loadResults has just set Loading, the loading panel shows; otherwise the
            // no-result panel does.
            if (mViewState == ViewStatus.Loading)
            {
                showLoading();
            }
            else
            {
                showNoResult();
            }
        }
    }

        /**
         * Opens the profile through the hosting MainActivity, and does nothing when detached or
         * when the user is null.
         */
        protected void onUserClicked(User user)
    {
        Activity activity = getActivity();
        if (activity != null && user != null)
        {
            ((MainActivity) activity).requestDisplayUserProfile(user);
        }
    }
    
    /**
     * Lance une requette pour ajouter les speedflirts (filtre par utilisateur chargé
     */
    private void loadResults()
    {
        // Skipped while detached and while a request from here is already running, so these loads
        // do not stack up.
        if (getActivity() != null && mViewState != ViewStatus.Loading)
        {
            mViewState = ViewStatus.Loading;
            showLoading();

            // This is null when both the queue and the pending list are empty.
            EasyMap params = createExcludeParams();

            WebServices ws = WebServices.getInstance();
            ws.callService(getActivity(), Route.RouteEnum.SpeedFlirt, params, new WebServicesCallbacks()
            {
                @Override
                public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
                {
                    if (resultCode.isSuccess() && resultJSon.serverSuccess())
                    {
                        User toAdd;
                        JSONArray resultsJsonArray = EZJson.getJSONArray(resultJSon, FIELD_RESULTS);

                        if (resultsJsonArray != null && resultsJsonArray.length() > 0)
                        {
                            for (int iUsers = 0; iUsers < resultsJsonArray.length(); iUsers++)
                            {
                                toAdd = null;

                                // Each type parses the JSON with a different User factory. For any
                                // other type toAdd stays null and the entry is skipped.
                                if (mType == Type.SPEEDFLIRT_MAN)
                                {
                                    toAdd = User.createUserFromSpeedFlirtRoute(getActivity(), EZJson.getEZJsonInArray(resultsJsonArray, iUsers));
                                }
                                else if (mType == Type.SPEEDFLIRT_WOMAN)
                                {
                                    toAdd = User.createUserFromUserListRoute(getActivity(), EZJson.getEZJsonInArray(resultsJsonArray, iUsers));
                                }

                                // On ajoute l'utilisateur si il n'a pas été trouvé comme celui déjà affiché
                                if (toAdd != null && !mItems.contains(toAdd))
                                {
                                    mItems.add(toAdd);
                                }
                            }

                            // Only a non-empty batch refreshes the cards and the info panel and
                            // hides the error panel; an empty batch leaves the display as it was.
                            onResultsLoaded();
                            updateInfos();
                            hideError();
                        }

                        // Idle is set even for an empty batch, unless the queue itself is empty,
                        // in which case NoResult is shown.
                        mViewState = ViewStatus.Idle;
                        if (mItems.size() == 0)
                        {
                            mViewState = ViewStatus.NoResult;
                            showNoResult();
                        }
                    }
                    else
                    {
                        // showError only draws when the queue is empty, so after a failed refill
                        // the existing cards stay visible while the state still becomes Error.
                        mViewState = ViewStatus.Error;
                        showError(resultJSon.getMessage(context, true));
                    }
                }
            });
        }
    }

    /**
     * Cree la map de parametre utilisée par la requete d'appel
     */
    private EasyMap createExcludeParams()
    {
        EasyMap result = null;

        // For example, queue ids 7 and 9 with 12 pending give exclude = [7, 9, 12].
        if (mItems.size() > 0 || mActionPendingUsers.size() > 0)
        {
            result = new EasyMap();
            ArrayList<Long> excludedIds = new ArrayList<Long>();

            for (User user : mItems)
            {
                excludedIds.add(user.getUserId());
            }

            for (User user : mActionPendingUsers)
            {
                excludedIds.add(user.getUserId());
            }

            result.put(SPEEDFLIRT_EXCLUDE, excludedIds);
        }

        return result;
    }

    /**
     * Garde le user, enleve un crédit et lance une requete d'action. Si la requête revient en paiement requis, l'utlisateur est rajouté, un
     * crédit est rétabli et un dialog pour pouvoir achter des kisses est créé
     */
    protected void sendAction(boolean left, User user)
    {
        MainActivity mainActivity = getMainActivity();
        // Nothing is charged or sent when the fragment has no MainActivity.
        if (mainActivity != null)
        {
            final CountersManager countersManager = mainActivity.getCountersManager();
            final String counterPath = mType.getCounterName();
            // The credit is restored on a payment-required response only for the SPEEDFLIRT_WOMAN
            // counter.
            final boolean hasCounter = counterPath.equals(Type.SPEEDFLIRT_WOMAN.getCounterName());
            if (countersManager != null)
            {
                // The local counter is lowered before the request. A value that would go below
                // zero is left unchanged, so 3 becomes 2 but 0 stays 0.
                int value = countersManager.getCounterValue(counterPath) - 1;
                if (value >= 0)
                {
                    countersManager.setCounterValue(counterPath, value);
                }
            }

            RouteEnum routeEnum;

            // The user is marked pending before the request, so any load issued meanwhile excludes
            // this user.
            mActionPendingUsers.add(user);
            routeEnum = left ? RouteEnum.SpeedFlirtNo : RouteEnum.SpeedFlirtYes;

            EasyMap params = new EasyMap();
            params.put("userIdTo", user.getUserId());

            WebServices ws = WebServices.getInstance();
            // The user travels in the caller extras, so the callback reads the user this
            // particular request was made for.
            ws.callService(getActivity(), routeEnum, params, new SpeedFlirtCallerExtras(user), new WebServicesCallbacks()
            {
                @Override
                public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
                {
                    User user = ((SpeedFlirtCallerExtras) callerExtras).user;
                    // The user is removed from the pending list on every response, whatever its
                    // outcome.
                    mActionPendingUsers.remove(user);

                    // isAdded skips the payment handling once the fragment is detached.
                    if (isAdded() && resultCode.isPaymentRequired())
                    {
                        // For example, on the woman counter, 3 was lowered to 2 when sending and
                        // is raised back to 3 here.
                        if (hasCounter && countersManager != null)
                        {
                            int value = countersManager.getCounterValue(counterPath) + 1;
                            countersManager.setCounterValue(counterPath, value);
                        }

                        // Only one popup is built at a time. Both listener methods clear the
                        // field, so a later payment-required response can build a new one.
                        if (mPaidFeaturePopup == null)
                        {
                            mPaidFeaturePopup = new PaidFeaturePopup(getMainActivity(), PurchaseReason.KISS_MEMBER, R.string.pay_popup_body_kiss, user, new PaidFeaturePopupListener()
                            {
                                @Override
                                public void onAccept(DialogInterface dialogInterface)
                                {
                                    mPaidFeaturePopup = null;
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    mPaidFeaturePopup = null;
                                }
                            });
                        }

                        // Il faut bien vérifier que le user n'a pas deja été rajouté
                        if (!mItems.contains(user))
                        {
                            // The user is reinserted at the head so the refused user becomes the
                            // current card again.
                            mItems.add(0, user);
                        }

                        onResultsLoaded();
                        updateInfos();
                        hideError();
                    }
                    else if (!resultCode.isSuccess() || !resultJSon.getBoolean("text"))
                    {
                        // Any other failure, or a success whose JSON boolean under text is false,
                        // is reported as a toast with the server message.
                        toast(resultJSon.getMessage(context, true));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both info buttons share toggleDescription. Unlisted ids, such as the description panel
        // itself, do nothing.
        switch (v.getId())
        {
            case R.id.btn_left:
                onLeftClicked();
                break;

            case R.id.btn_info:
            case R.id.btn_infos_close:
                toggleDescription();
                break;

            case R.id.btn_right:
                onRightClicked();
                break;

            default:
                break;
        }

    }

    /////////////////////////////////////
    // Les classes virtuelles pour aider au rafraichissement de la liste
    /////  Super classes
    /////////////////////////////////////
    protected abstract void onLeftClicked();

    protected abstract void onResultsLoaded();

    protected abstract void onRightClicked();

    /**
     * Carries the acted-on user from sendAction to its response callback.
     */
    public class SpeedFlirtCallerExtras extends CallerExtras
    {
        public User user;

        public SpeedFlirtCallerExtras(User user)
        {
            this.user = user;
        }
    }

    /**
     * Affiche la view d'erreur dans le fragment, avec le message d'erreur demandé et la possibilité de réessayer
     */
    private void showError(String message)
    {
        // Drawn only while the queue is empty, so existing cards are not covered. The message is
        // saved so a rebuilt view can redraw it.
        if (getActivity() != null && mErrorContainer != null && mItems.size() == 0)
        {
            mErrorContainer.removeAllViews();
            new ErrorView(getActivity(), mErrorContainer, message, new ErrorViewListener()
            {
                @Override
                public void onRetryPressed(ViewGroup parent, View errorView)
                {
                    hideError();
                    // Retry hides the panel first and then reloads, which puts the loading panel
                    // back up.
                    loadResults();
                }
            });

            mLastErrorMessage = message;
            showErrorContainer();
        }
    }

    private void showNoResult()
    {
        if (getActivity() != null && mErrorContainer != null && mItems.size() == 0)
        {
            mErrorContainer.removeAllViews();
            String message;
            // The message, the button text and the button's action all depend on the type. Woman
            // opens the geolocated search, and man opens the base search editor.
            if (mType == Type.SPEEDFLIRT_MAN)
            {
                message = getString(R.string.speedflirt_noresult_man);
            }
            else
            {
                message = getString(R.string.speedflirt_noresult_woman);
            }

            String iconName = mType.getIconName(getActivity());

            String buttonText = mType == Type.SPEEDFLIRT_MAN ? getString(R.string.speedflirt_noresult_man_button)
                    : getString(R.string.speedflirt_noresult_woman_button);

            new NoResultView(getActivity(), mErrorContainer, message, iconName, buttonText, new NoResultViewListener()
            {
                @Override
                public void onButtonPressed(ViewGroup parent, View retryView)
                {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null)
                    {
                        if (mType == Type.SPEEDFLIRT_WOMAN)
                        {
                            activity.onMenuClickOnSearchGeoloc(getString(R.string.menu_search_geoloc));
                        }
                        else if (mType == Type.SPEEDFLIRT_MAN)
                        {
                            activity.onSpeedFlirtClickOnBaseSearchEdit();
                        }
                    }
                }
            });

            showErrorContainer();
        }
    }

    private void showLoading()
    {
        // Like the other panels, the spinner is only shown when no cards are queued.
        if (getActivity() != null && mErrorContainer != null && mItems.size() == 0)
        {
            mErrorContainer.removeAllViews();
            new LoadingView(getActivity(), mErrorContainer);
            showErrorContainer();
        }
    }

    /**
     * Affiche le container d'erreur et cache la vue swipe de speedflirt
     */
    private void showErrorContainer()
    {
        // The panel and the card container are shown one at a time: one visible, the other gone.
        mErrorContainer.setVisibility(View.VISIBLE);
        mSpeedFlirtContainer.setVisibility(View.GONE);
    }

    /**
     * Cache le container d'erreur et affiche la vue swipe de speedflirt
     */
    private void hideError()
    {
        mErrorContainer.removeAllViews();
        mErrorContainer.setVisibility(View.GONE);
        mSpeedFlirtContainer.setVisibility(View.VISIBLE);
        // The saved message is cleared together with the panel, so it is not redrawn later.
        mLastErrorMessage = null;
    }

    private void updateInfos()
    {
        if (getActivity() != null)
        {
            // Empty text is shown when the queue is empty.
            CharSequence description = "";
            String location = "";
            if (mItems != null && mItems.size() > 0)
            {
                User user = mItems.get(0);
                // A description is shown only once its review status is APPROVED. Otherwise a
                // replacement span is shown, with link movement enabled so its links respond to
                // taps.
                if (user.getDescription() != null && user.getDescriptionReviewStatus() == ReviewStatus.APPROVED)
                {
                    description = user.getDescription();
                }
                else
                {
                    description = User.getNoDescriptionSpan((MainActivity) getActivity(), user, true);
                    mTvDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    mTvDescription.setFocusable(true);
                }

                location = user.getLocationName();
            }

            mTvDescription.setText(description);
            mTvLocation.setText(location);
        }
    }

    private void toggleDescription()
    {
        // Flips the info panel between visible and gone.
        mDescriptionContainer.setVisibility(mDescriptionContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
