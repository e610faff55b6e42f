/*
 * Runs the login and sign-up flow as a series of fragments inside one activity, and records the
 * screen being shown in mLoginState so the screen can be saved and rebuilt. Fragments call the
 * package-private on... methods. Those methods pick the next screen through the start... helpers,
 * and all of them end in switchFragment. Sign-in and Facebook requests report back to onWebResult.
 * A successful result creates the ConnectedUser, and cacheUserThenStartMainActivity then loads the
 * profile and replaces this activity with MainActivity. If the server does not accept a Facebook
 * connect, a Facebook register is tried, which leads into the criteria, description, photo and
 * password steps of sign-up.
 */
package com.gallavia.platform.login;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.ui.Colors;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.tracking.Ad4Screen;
import com.gallavia.tracking.AdjustTracking;
import com.gallavia.tracking.Iovation;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.facebook.Session;
import com.facebook.SessionState;

/**
 * It implements WebServicesCallbacks so that the SignIn, FacebookConnect and FacebookRegister
 * calls all return to onWebResult; its onColorsLoaded is empty.
 */
public class LoginActivity extends BaseActivity implements Colors.ColorsListener, WebServices.WebServicesCallbacks  {

    private static final String  TAG                        = "LoginActivity";
    /**
     * This is the key of a nested bundle that holds the screen name under BUNDLE_STATE. onCreate
     * reads it from the saved instance state and also from the launching Intent's extras, so a
     * caller can open a chosen screen directly.
     */
    public final static String   BUNDLE_NAME                = "ezBundle";
    public final static String   BUNDLE_STATE               = "state";

    /**
     * switchFragment only tests for FORWARD, so BACKWARD and NO_ANIM pass the same enter and exit
     * animation pair.
     */
    private enum  AnimType {
        NO_ANIM,
        FORWARD,
        BACKWARD,
    }

    /**
     * These constants are stored through name() and matched as strings in forceLoginState, so
     * renaming one stops a saved state with the old name from being restored.
     */
    public enum LoginState {
        WELCOME,
        CONNECTION,
        LOST_PASSWORD,
        SUBSCRIPTION,
        CGU,
        CRITERIAS,
        DESCRIPTION,
        PHOTO,
        PASSWORD_CHOOSE,
    }

    /**
     * Each start... helper updates this field and onSaveInstanceState writes it out, so it has to
     * match the fragment being shown.
     */
    private LoginState      mLoginState = LoginState.WELCOME;
    private LoadingDialog   mLoadingDialog;

    /**
     * This is set when the Facebook session opens, and both facebookConnect and facebookRegister
     * read it, so a connect that falls back to register reuses the same token.
     */
    private String          mFacebookToken;
    /**
     * The password is kept here between the sign-in request and its reply, because onWebResult has
     * to pass it to ConnectedUser.createInstance.
     */
    private String          mPassword;
    /**
     * The criteria fragment is kept between visits, so returning to that step reuses the same
     * instance instead of creating a new one.
     */
    CriteriasFragment       mCriteriasFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        onColorsLoaded();

        // The first screen is chosen in this order: saved instance state, then the launching
        // Intent's bundle, then the welcome screen. If forceLoginState does not recognise a name,
        // the next source is used.
        boolean forcedFromSavedState = false;
        if (savedInstanceState != null) {
            Bundle ezBundle = savedInstanceState.getBundle(BUNDLE_NAME);
            if (ezBundle != null) {
                String state = ezBundle.getString(BUNDLE_STATE);
                if (state != null) {
                    // A true result means forceLoginState has already pushed the fragment for that
                    // screen.
                    forcedFromSavedState = forceLoginState(state);
                }
            }
        }

        if (!forcedFromSavedState) {
            Bundle ezBundle = getIntent().getBundleExtra(BUNDLE_NAME);
            if (ezBundle != null) {
                String state = ezBundle.getString(BUNDLE_STATE);
                if (state != null) {
                    forcedFromSavedState = forceLoginState(state);
                }
            }
        }

        if (!forcedFromSavedState) {
            startFragment(WelcomeFragment.class, AnimType.NO_ANIM, LoginState.WELCOME);
        }

        // The Iovation tracker is started on every creation, whichever screen is shown.
        Iovation.getInstance().start(this);
    }

    /**
     * Recreates the screen named by stateStr with no animation. Returns false for any name without
     * a branch, so the caller falls through to the next source.
     */
    private boolean forceLoginState (String stateStr) {
        boolean stateOk = true;
        if (stateStr.equals(LoginState.WELCOME.name())) {
            startFragment(WelcomeFragment.class, AnimType.NO_ANIM, LoginState.WELCOME);
        } else if (stateStr.equals(LoginState.CONNECTION.name())) {
            // The sign-in form is rebuilt without any error message it showed before.
            startConnectionFragment(AnimType.NO_ANIM, null);
        } else if (stateStr.equals(LoginState.LOST_PASSWORD.name())) {
            startFragment(LostPasswordFragment.class, AnimType.NO_ANIM, LoginState.LOST_PASSWORD);
        } else if (stateStr.equals(LoginState.SUBSCRIPTION.name())) {
            startFragment(SubscriptionFragment.class, AnimType.NO_ANIM, LoginState.SUBSCRIPTION);
        } else if (stateStr.equals(LoginState.CGU.name())) {
            startFragment(CGUFragment.class, AnimType.NO_ANIM, LoginState.CGU);
        } else if (stateStr.equals(LoginState.CRITERIAS.name())) {
            startCriteriasFragment(AnimType.NO_ANIM);
        } else if (stateStr.equals(LoginState.DESCRIPTION.name())) {
            startFragment(DescriptionFragment.class, AnimType.NO_ANIM, LoginState.DESCRIPTION);
        } else if ((stateStr.equals(LoginState.PHOTO.name()))) {
            startPhotoFragment(AnimType.NO_ANIM);
        } else if (stateStr.equals(LoginState.PASSWORD_CHOOSE.name())) {
            startPasswordChooseFragment(AnimType.NO_ANIM);
        } else {
            Log.w(TAG, stateStr +" not handled in forceLoginState");
            stateOk = false;
        }
        return stateOk;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle ezBundle = new Bundle();
        // Only the enum name is stored, for example "PHOTO". onCreate passes it back to
        // forceLoginState, which builds that screen again.
        ezBundle.putString(BUNDLE_STATE, mLoginState.name());
        outState.putBundle(BUNDLE_NAME, ezBundle);
    }


    /**
     * mLoginState only changes when getOrCreateFragment returns a fragment. On null nothing is
     * shown and null is returned, unlike the dedicated helpers, which set the state before
     * switching.
     */
    private BaseFragment startFragment(Class<? extends BaseFragment> cls, AnimType animType, LoginState stateToSet) {
        BaseFragment fragment = getOrCreateFragment(cls, null);
        if (fragment != null) {
            switchFragment(fragment, animType);
            mLoginState = stateToSet;
        }
        return fragment;
    }

    /**
     * A new ConnectionFragment is built on each call. A non-null errorMessage is passed to it so
     * it appears as soon as the form opens.
     */
    private void startConnectionFragment(AnimType animType, String errorMessage) {
        mLoginState = LoginState.CONNECTION;
        ConnectionFragment connectionFragment = new ConnectionFragment();
        if (errorMessage != null) {
            connectionFragment.forceErrorMessageAtStart(errorMessage);
        }
        switchFragment(connectionFragment, animType);
    }

    private void startCriteriasFragment(AnimType animType) {
        mLoginState = LoginState.CRITERIAS;

        // On the first visit a fragment is created and stored; later visits, such as coming
        // forward again after going back, switch to that same instance.
        CriteriasFragment criteriasFragment = mCriteriasFragment != null ? mCriteriasFragment : new CriteriasFragment();
        mCriteriasFragment = criteriasFragment;
        switchFragment(criteriasFragment, animType);
    }

    private void startPhotoFragment(AnimType animType) {
        mLoginState = LoginState.PHOTO;

        // The photo step gets a new fragment on every call.
        PhotoFragment photoFragment = new PhotoFragment();
        switchFragment(photoFragment, animType);
    }

    private void startPasswordChooseFragment(AnimType animType) {
        mLoginState = LoginState.PASSWORD_CHOOSE;

        PasswordChooseFragment fragment = new PasswordChooseFragment();
        switchFragment(fragment, animType);
    }

    /**
     * Every screen change hides the waiting layout and the keyboard. Example: FORWARD passes
     * enter_from_right with exit_to_left, while BACKWARD or NO_ANIM pass enter_from_left with
     * exit_to_right.
     */
    private void switchFragment(BaseFragment baseFragment, AnimType animType) {
        requestShowWaiting(false);

        int fragmentEnterAnim = animType == AnimType.FORWARD ? R.anim.enter_from_right : R.anim.enter_from_left;
        int fragmentExitAnim = animType == AnimType.FORWARD ? R.anim.exit_to_left: R.anim.exit_to_right;

        pushFragment(baseFragment, fragmentEnterAnim, fragmentExitAnim);
        hideKeyboard();
    }

    /**
     * Turns automatic layout animation on mainHolder on or off. The null checks mean repeated
     * calls do not replace a transition that is already set or clear one that is already gone. The
     * whole step is skipped below API 11, where LayoutTransition is not available.
     */
    private void activateLayoutTransition(boolean activate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout mainHolder = (LinearLayout)findViewById(R.id.mainHolder);
            if (activate) {
                if (mainHolder.getLayoutTransition() == null) {
                    mainHolder.setLayoutTransition(new LayoutTransition());
                }
            } else {
                if (mainHolder.getLayoutTransition() != null) {
                    mainHolder.setLayoutTransition(null);
                }
            }
        }
    }

    @Override
    protected void updateUiVisibility(final BaseFragment fragment, final boolean animate) {
        // The work is posted with a 10 ms delay on a Handler tied to the calling thread's looper,
        // so it runs on a later turn of the message loop instead of inline. A null fragment only
        // switches the layout transition.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activateLayoutTransition(animate);

                if (fragment != null) {
                    if (fragment.displayActionBar()) {
                        showActionBar();
                    } else {
                        hideActionBar();
                    }
                }
            }
        }, 10);

    }


    /*************************************************************************************************************/
    /*                                      Connection fragment                                                  */
    /*************************************************************************************************************/
    void onClickOnAlreadyMember() {
        // Opens the sign-in form with no preset error.
        startConnectionFragment(AnimType.FORWARD, null);
    }


    /*************************************************************************************************************/
    /*                                      Connection fragment                                                  */
    /*************************************************************************************************************/
    @Override
    public void onColorsLoaded() {
    }

    void onClickedOnConnect(String login, String password) {
        // The password is stored before the call because only the SignIn reply in onWebResult can
        // use it. The waiting layout shown next stays up until that reply hides it.
        mPassword = password;

        showWaitingLayout(true);

        WebServices webServices = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("login", login);
        params.put("password", password);
        webServices.callService(this, new Route(Route.RouteEnum.SignIn), params, this);

    }


    /*************************************************************************************************************/
    /*                                         Lost password fragment                                            */
    /*************************************************************************************************************/
    void onClickedOnLostPassword() {
        startFragment(LostPasswordFragment.class, AnimType.FORWARD, LoginState.LOST_PASSWORD);
    }

    void onPasswordLostFinished() {
        showWaitingLayout(false);
        // LostPasswordFragment calls this after a successful reset request. It pushes a new
        // sign-in form with the backward animation rather than popping back to an earlier one.
        startConnectionFragment(AnimType.BACKWARD, null);
    }


    /**
     * Receives web service call results
     */
    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson result) {

        // The waiting layout is hidden first for every route. Branches that go on to another
        // request or to cacheUserThenStartMainActivity show it again.
        showWaitingLayout(false);

        switch(route) {
            case SignIn:
                // Sign-in counts as successful only if the transport, the JSON and the server flag
                // all pass and both "user" and "token" are present. Anything else breaks out to
                // the shared error display below.
                if (resultCode.isSuccess() && result.isValid() && result.serverSuccess()) {
                    EZJson jsonData = result.getEZJson("user");
                    String token = result.getString("token");
                    if (jsonData != null && token != null) {
                        ConnectedUser.createInstance(this, ConnectedUser.ConnectionType.USER_CONNECTION, jsonData, mPassword, token);
                        cacheUserThenStartMainActivity();
                        return;
                    }
                }
                break;


            case FacebookConnect:
                if (resultCode.isSuccess() && result.isValid()) {
                    // If a valid response reports a server failure, facebookRegister is called
                    // with the same stored token instead of showing an error.
                    if (result.serverSuccess()) {
                        EZJson jsonData = result.getEZJson("user");
                        String token = result.getString("token");
                        if (jsonData != null && token != null) {
                            // Facebook sign-ins keep no password, so an empty string is passed
                            // where a password sign-in passes mPassword.
                            ConnectedUser.createInstance(this, ConnectedUser.ConnectionType.FACEBOOK_CONNECTION, jsonData, "", token);
                            cacheUserThenStartMainActivity();
                            return;
                        }
                        showWaitingLayout(false);
                        toast(R.string.error_facebook_connection);
                    } else {
                        facebookRegister();
                    }
                } else {
                    showWaitingLayout(false);
                    toast(R.string.error_facebook_connection);
                }
                break;


            case FacebookRegister:
                showWaitingLayout(false);
                if (resultCode.isSuccess() && result.isValid()) {
                    // On success, registration tracking fires and the flow moves on to the
                    // criteria step instead of to MainActivity.
                    if (result.serverSuccess()) {
                        EZJson jsonData = result.getEZJson("user");
                        String token = result.getString("token");
                        if (jsonData != null && token != null) {
                            getAd4Screen().trackRegistration(Ad4Screen.RegistrationType.Facebook);
                            AdjustTracking.trackEvent(getApplicationContext(), AdjustTracking.Event.Register);
                            ConnectedUser.createInstance(this, ConnectedUser.ConnectionType.FACEBOOK_CONNECTION, jsonData, "", token);
                            startCriteriasFragment(AnimType.FORWARD);
                            return;
                        } else {
                            toast(R.string.error_facebook_connection);
                        }
                    } else {
                        toast(R.string.error_facebook_connection);
                    }
                } else {
                    toast(R.string.error_facebook_connection);
                }
                break;
        }

        // Display error to user
        if (result.isInvalid() || result.serverFail()) {
            String errorMessage = result.getMessage(context, true);
            BaseFragment baseFragment = getCurrentFragment();
            if (baseFragment != null && baseFragment instanceof ConnectionFragment) {
                ConnectionFragment connectionFragment = (ConnectionFragment)baseFragment;
                connectionFragment.showError(errorMessage);
            }
        }
    }


    /*************************************************************************************************************/
    /*                                          Facebook session                                                 */
    /*************************************************************************************************************/
    protected void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i("BaseActivity", "Facebook state = " + state.name());
        // OPENED starts the server-side connect with the session's access token.
        // CLOSED_LOGIN_FAILED clears the cached token only when a network connection exists.
        // CLOSED and OPENING leave the waiting layout as it is, and any other state hides it.
        switch (state) {
            case CLOSED_LOGIN_FAILED:
                Log.w(TAG, exception);
                if (WebServices.isConnectedToInternet(this)) {
                    // Invalidate the stored token
                    session.closeAndClearTokenInformation();
                }
                showWaitingLayout(false);
                toast(R.string.error_facebook_connection);
                break;

            case OPENED:
                mFacebookToken = session.getAccessToken();
                facebookConnect();
                break;

            case CLOSED:
            case OPENING:
                break;

            default:
                showWaitingLayout(false);
                break;
        }
    }

    private void facebookConnect() {
        showWaitingLayout(true);

        WebServices webServices = WebServices.getInstance();
        EasyMap params = new EasyMap();
        // The connect and register routes expect the same token under different parameter names.
        params.put("FBAuth[accessToken]", mFacebookToken);
        webServices.callService(this, new Route(Route.RouteEnum.FacebookConnect), params, this);
    }

    private void facebookRegister() {
        showWaitingLayout(true);

        WebServices webServices = WebServices.getInstance();
        EasyMap params = new EasyMap();
        params.put("accessToken", mFacebookToken);
        webServices.callService(this, new Route(Route.RouteEnum.FacebookRegister), params, this);
    }

    /**
     * ConnectedUser must already be created, because its user id selects the profile to fetch. On
     * success the profile is cached and the stored prefs are updated before MainActivity opens. A
     * failed fetch opens MainActivity anyway, without those updates.
     */
    private void cacheUserThenStartMainActivity() {
        showWaitingLayout(true);
        hideKeyboard();
        final ConnectedUser connectedUser = ConnectedUser.getInstance(this);
        long userId = connectedUser.getUserId();

        UserManager.getInstance().asyncGetUser(this, userId, new UserManager.UserListener() {
            @Override
            public void onUserRetrieved(User user) {
                UserManager.getInstance().cacheUser(user);
                connectedUser.updateUserPrefs(LoginActivity.this, user);
                startMainActivity();
            }

            @Override
            public void onUserNotRetrieved(long requestedId, WebServices.ServiceResultCode resultCode, String msg) {
                startMainActivity();
            }
        });
    }

    private void startMainActivity() {
        showWaitingLayout(false);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TOP removes any activities above an existing MainActivity, and finish() takes this
        // activity off the stack, so pressing back from MainActivity does not return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Public entry point that fragments such as LostPasswordFragment use to show or hide the
     * waiting layout.
     */
    public void requestShowWaiting(boolean show) {
        showWaitingLayout(show);
    }


    /*************************************************************************************************************/
    /*                                             Misc                                                          */
    /*************************************************************************************************************/
    @Override
    public void onBackPressed() {
        hideKeyboard();

        // While mLoadingDialog is set, back goes straight to the default handling. Otherwise the
        // disconnect popup takes over on the sign-up steps. Elsewhere the fragment stack is
        // popped, and the activity's default back runs only when there is nothing left to pop.
        if (mLoadingDialog != null) {
            super.onBackPressed();
        }
        else if (!displayDisconnectPopup()) {
            boolean popped = popFragment(R.anim.enter_from_left, R.anim.exit_to_right);
            if (!popped) {
                super.onBackPressed();
            }
        }
    }

    private boolean displayDisconnectPopup() {
        boolean ret = false;
        BaseFragment fragment = getCurrentFragment();

        // Returning true means the popup was shown, so onBackPressed skips popping. Confirming
        // leaves sign-up by pushing the welcome screen with the backward animation; the negative
        // button only closes the dialog.
        if (fragment instanceof CriteriasFragment || fragment instanceof DescriptionFragment || fragment instanceof PhotoFragment) {
            ret = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.disconnect_while_subscription);
            builder.setPositiveButton(R.string.disconnect_popup_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    startFragment(WelcomeFragment.class, AnimType.BACKWARD, LoginState.WELCOME);
                }
            });
            builder.setNegativeButton(R.string.common_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // which will get called when the user taps outside the dialog
            // (or the back button or the area outside the dialog)
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                }
            });

            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            alert.show();
        }
        return ret;
    }

    private void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    void hideKeyboard() {
        // The keyboard is hidden from whichever view has focus. The window's input mode is also
        // set to hidden so the keyboard is not shown again on its own. With no focused view, only
        // the mode is set.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    void onClickOnSubscription() {
        startFragment(SubscriptionFragment.class, AnimType.FORWARD, LoginState.SUBSCRIPTION);
    }

    void onClickedOnCGU() {
        startFragment(CGUFragment.class, AnimType.FORWARD, LoginState.CGU);
    }

    void onUserCreated() {
        // Email sign-up joins the Facebook registration path here, at the criteria step.
        startCriteriasFragment(AnimType.FORWARD);
    }

    void onDescriptionDone() {
        startPhotoFragment(AnimType.FORWARD);
    }

    void onCriteriasDone() {
        ConnectedUser user = ConnectedUser.getInstance(this);
        if (user == null) {
            finish();
            return;
        }

        // The rest of sign-up branches here. Female users go to description, then photo, then
        // onPhotoDone. Other users skip description, and they also skip the photo step if they
        // already have photos. A missing ConnectedUser ends the activity.
        if (user.isFemale()) {
            startFragment(DescriptionFragment.class, AnimType.FORWARD, LoginState.DESCRIPTION);
        } else {
            if (user.hasPhotos()) {
                onPhotoDone();
            } else {
                startPhotoFragment(AnimType.FORWARD);
            }
        }
    }

    void onPhotoDone() {
        // This is reached from the photo step, or directly from onCriteriasDone when the user
        // already has photos.
        if (!ConnectedUser.getInstance(this).isConnectedWithFacebook()) {
            // Users registered via Facebook are not asked for a password
            startPasswordChooseFragment(AnimType.FORWARD);
        } else {
            cacheUserThenStartMainActivity();
        }
    }

    void onPasswordChosen() {
        // Final step of email sign-up: the chosen password leads straight to loading the profile
        // and opening MainActivity.
        cacheUserThenStartMainActivity();
    }
}
