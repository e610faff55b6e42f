package com.gallavia.platform;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.gallavia.platform.ui.ActionBarFragment;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.tracking.Ad4Screen;
import com.gallavia.tracking.AdjustTracking;
import com.gallavia.webservices.WebServices;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base activity that keeps the fragment back stack and the persistent fragment cache, and forwards
 * lifecycle and activity results to the Facebook session helper and the tracking hooks.
 */
public abstract class BaseActivity extends ReferencedActivity {
    private UiLifecycleHelper mFacebookHelper;

    /**
     * The last element is the displayed fragment. A fragment whose stackFragmentForBack() is false
     * replaces the whole list, so the list never holds anything below it.
     */
    private ArrayList<BaseFragment> mFragmentStack = new ArrayList<>();
    /**
     * Holds at most one instance per exact class; putPersistentFragment ignores any later instance
     * of a class that is already cached.
     */
    private ArrayList<BaseFragment> mPersistentFragments = new ArrayList<>();

    private LoadingDialog mLoadingDialog;

    /**
     * True only between onResume and onPause.
     */
    private boolean mIsActive = false;

    /**
     * Single slot: the last non-null listener passed in wins, and it is never cleared, so it also
     * receives every later result.
     */
    private ActivityResultListener mActivityResultListener;

    /**
     * Created lazily on the first registration, so it stays null until then.
     */
    private ArrayList<RequestPermissionsListener> mRequestPermissionsListeners;

    private Session.StatusCallback mFacebookCallbacks = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onFacebookSessionStateChange(session, state, exception);
        }
    };

    private Ad4Screen mAd4Screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because every later lifecycle callback uses the helper without a null
        // check.
        mFacebookHelper = new UiLifecycleHelper(this, mFacebookCallbacks);
        mFacebookHelper.onCreate(savedInstanceState);

        mAd4Screen = new Ad4Screen(this);

    }

    public Ad4Screen getAd4Screen() {
        return mAd4Screen;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        mFacebookHelper.onResume();

        mAd4Screen.activity_onResume(this);

        AdjustTracking.activity_onResume(this);
    }

    @Override
    protected void onPause() {

        // Teardown runs in the reverse order of onResume: tracking first, then Facebook, then the
        // flag, and super last.
        AdjustTracking.activity_onPause(this);

        mAd4Screen.activity_onPause(this);

        mFacebookHelper.onPause();
        mIsActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mFacebookHelper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Replaces the stored intent so that getIntent() returns the latest intent rather than the
        // one that launched the activity.
        setIntent(newIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mFacebookHelper.onSaveInstanceState(outState);
    }

    /**
     * Retrieves the current displayed fragment
     *
     * @return The current displayed fragment or null if none are set
     */
    public BaseFragment getCurrentFragment() {
        // This is -1 for an empty stack, which yields null.
        int newFragmentPos = (mFragmentStack.size() - 1);

        if (newFragmentPos >= 0) {
            BaseFragment fragment = mFragmentStack.get(newFragmentPos);
            return fragment;
        }

        return null;
    }

    /**
     * Indicates if the current activity is actively running (isn't paused)
     *
     * @return true or false
     */
    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Retrieves a persistent fragment (that is in memory but not necessarily
     * shown yet).
     *
     * @param fragmentClass The fragment class type to retrieve
     * @return The fragment object or null if no fragment match
     */
    protected BaseFragment getPersistentFragment(
            Class<? extends BaseFragment> fragmentClass) {
        for (BaseFragment baseFragment : mPersistentFragments) {
            // Exact class match, so a subclass of fragmentClass is not returned.
            if (baseFragment.getClass() == fragmentClass)
                return baseFragment;
        }

        return null;
    }

    /**
     * Puts a fragment in the persistent memory list
     *
     * @param newFragment The fragment to register in memory
     */
    private void putPersistentFragment(BaseFragment newFragment) {
        BaseFragment baseFragment = getPersistentFragment(newFragment
                .getClass());

        // If a duplicate class is found, the first cached instance stays and newFragment is not
        // kept.
        if (baseFragment == null)
            mPersistentFragments.add(newFragment);
    }

    /**
     * Retrieves / creates a fragment of the specified class type
     *
     * @param fragmentClass The fragment class type to retrieve or create
     * @param optionalTitle An optional title for the fragment
     * @return The new fragment allocated for use or null if an error occurred
     */
    protected BaseFragment getOrCreateFragment(
            Class<? extends BaseFragment> fragmentClass, String optionalTitle) {
        // A cached instance is shared, so the title set below overwrites the title from any
        // earlier caller.
        BaseFragment newFragment = getPersistentFragment(fragmentClass);

        if (newFragment == null) {
            try {
                // Requires a public no-argument constructor; any reflective failure makes this
                // method return null.
                Constructor<?> fragmentConstructor = fragmentClass
                        .getConstructor();

                if (fragmentConstructor != null)
                    newFragment = (BaseFragment) fragmentConstructor
                            .newInstance();
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                return null;
            }
        }

        if (newFragment != null) {
            // Only fragments that opt in are cached; all others are new instances on every call.
            if (newFragment.keepInMemory())
                putPersistentFragment(newFragment);

            // A null title leaves any title already set, which matters for a reused cached
            // instance.
            if (optionalTitle != null)
                newFragment.setDisplayTitle(optionalTitle);
        }

        return newFragment;
    }

    /**
     * Checks if a fragment of the specified class is already stacked
     *
     * @param fragmentClass The fragment class type to check
     * @return True or false
     */
    protected boolean isAlreadyStacked(Class<? extends BaseFragment> fragmentClass) {
        for (BaseFragment baseFragment : mFragmentStack) {
            // Exact class comparison, the same as in getPersistentFragment.
            if (baseFragment.getClass() == fragmentClass)
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Prevent the user's back button invoking from multiple actions
        if (FragmentDirector.getInstance().isTransactionInProgress() == false) {
            super.onBackPressed();
        }
    }

    /**
     * Pushes a new fragment in the application
     *
     * @param newFragment  The fragment to display as a part of the application
     *                     process
     * @param enterAnimRes The animation when entering the new fragment
     * @param exitAnimRes  The animation when exiting the previous fragment
     */
    protected void pushFragment(BaseFragment newFragment, int enterAnimRes, int exitAnimRes) {
        FragmentDirector fragmentDirector = FragmentDirector.getInstance();
        // The fragment is shown and the action bar updated before the stack changes, so
        // getCurrentFragment() still returns the previous fragment during these calls.
        fragmentDirector.changeFragment(this, newFragment, enterAnimRes, exitAnimRes);

        final ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.actionBarView);

        actionBarFragment.onFragmentChanged(newFragment, new ActionBarFragment.ActionBarFragmentListener() {
            @Override
            public void onClickOnBack() {
                BaseActivity.this.onBackPressed();
            }
        });

        if (newFragment.stackFragmentForBack()) {
            mFragmentStack.add(newFragment);
        } else {
            // A non-stacked fragment becomes the only entry, so popFragment on it returns false.
            mFragmentStack.clear();
            mFragmentStack.add(newFragment);
        }

        // Animates only when the fragment allows it and an enter animation resource was given; 0
        // means no animation.
        updateUiVisibility(newFragment, newFragment.animateLayoutTransitions() && enterAnimRes != 0);
    }

    public void setActionBarTitle(String title) {
        ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.actionBarView);

        if(actionBarFragment != null) {
            actionBarFragment.setTitle(title);
        }
    }

    public void refreshActionBar() {
        final ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.actionBarView);

        BaseFragment displayedFragment = getCurrentFragment();

        if(actionBarFragment != null && displayedFragment != null) {
            actionBarFragment.onFragmentChanged(displayedFragment, new ActionBarFragment.ActionBarFragmentListener() {
                @Override
                public void onClickOnBack() {
                    BaseActivity.this.onBackPressed();
                }
            });
        }

    }

    /**
     * Pops a fragment from the application
     *
     * @param enterAnimRes The animation when entering the new fragment
     * @param exitAnimRes  The animation when exiting the previous fragment
     * @return true or false
     */
    protected boolean popFragment(int enterAnimRes, int exitAnimRes) {
        BaseFragment displayedFragment = getCurrentFragment();

        // A non-stacked top fragment cannot be popped, and the stack is left untouched.
        if (displayedFragment == null
                || displayedFragment.stackFragmentForBack() == false) {
            return false;
        }

        // remove(Object) drops the first equal entry. If the same cached instance is stacked
        // twice, the lower entry is removed.
        mFragmentStack.remove(displayedFragment);

        displayedFragment = getCurrentFragment();

        if (displayedFragment != null) {
            FragmentDirector fragmentDirector = FragmentDirector.getInstance();
            fragmentDirector.changeFragment(this, displayedFragment, enterAnimRes, exitAnimRes);

            final ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.actionBarView);

            actionBarFragment.onFragmentChanged(displayedFragment, new ActionBarFragment.ActionBarFragmentListener() {
                @Override
                public void onClickOnBack() {
                    BaseActivity.this.onBackPressed();
                }
            });

            updateUiVisibility(displayedFragment, displayedFragment
                    .animateLayoutTransitions()
                    && enterAnimRes != 0);
        } else {
            // The popped fragment has already been removed, so the stack is now empty and nothing
            // new is displayed.
            return false;
        }

        return true;
    }

    /**
     * Removes the fragment from the stack only; the displayed fragment and the action bar do not
     * change.
     */
    public void removeFragmentFromBackStack(BaseFragment baseFragment) {
        if(mFragmentStack != null) {
            mFragmentStack.remove(baseFragment);
        }
    }

    protected void showActionBar() {
        final ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.actionBarView);
        if (actionBarFragment != null) {
            actionBarFragment.showActionBar();
        }
    }

    protected void hideActionBar() {
        final ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.actionBarView);
        if (actionBarFragment != null) {
            actionBarFragment.hideActionBar();
        }
    }

    /**
     * Updates the UI layout based on the current fragment shown
     *
     * @param newFragment      The fragment which is currently displayed
     * @param isAnimateVisible True to animate visibility to given view
     */
    protected abstract void updateUiVisibility(BaseFragment newFragment, boolean isAnimateVisible);

    /**
     * Toasts an error using the Toast API
     *
     * @param textResId The resource text id to show
     */
    private void toast(int textResId) {
        Toast.makeText(this, textResId, Toast.LENGTH_SHORT).show();
    }


    /**
     * Shows a popup informing the user of an ongoing asynchronous task
     *
     * @param shouldBeVisible True (VISIBLE) or false (GONE)
     */
    protected void showWaitingLayout(boolean shouldBeVisible) {
        // At most one dialog exists: a repeated true call does nothing, and false without a dialog
        // does nothing. IllegalArgumentException from show or dismiss is logged instead of thrown.
        try {
            if (shouldBeVisible) {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(this);
                    mLoadingDialog.show();
                }
            } else {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    protected abstract void onFacebookSessionStateChange(Session session,
                                                         SessionState state, Exception exception);


    public void onClickOnFacebookConnection() {
        // Returns before the waiting dialog is shown, so no dialog is left open when offline.
        if (WebServices.isConnectedToInternet(this) == false) {
            toast(R.string.error_nointernet);
            return;
        }

        // Hidden again in onActivityResult, which receives the Facebook login result through the
        // helper.
        showWaitingLayout(true);

        Session session = Session.getActiveSession();

        // An already opened or closed session is reopened as the active session,
        // otherwise the pending session is opened for read with the needed permissions
        if (session.isOpened() || session.isClosed()) {
            Session.openActiveSession(this, true, mFacebookCallbacks);
        } else {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);

            // The permissions are requested only on this path; reopening an opened or closed
            // session passes none.
            openRequest.setPermissions(Arrays.asList("email", "user_birthday", "user_photos"));
            openRequest.setCallback(mFacebookCallbacks);

            session.openForRead(openRequest);
        }
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * A null listener keeps the previously registered one.
     */
    public void startActivityForResult(Intent newIntent, int requestCode, ActivityResultListener listener) {

        if(listener != null) {
            mActivityResultListener = listener;
        }

        startActivityForResult(newIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook helper sees every result before the dialog is hidden and before the app
        // listener is called.
        mFacebookHelper.onActivityResult(requestCode, resultCode, data);

        showWaitingLayout(false);

        if(mActivityResultListener != null) {
            mActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface RequestPermissionsListener {
        boolean onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults);
    }

    /**
     * Returns the live list, or null before any registration.
     */
    public ArrayList<RequestPermissionsListener> getRequestPermissionsListeners() {
        return mRequestPermissionsListeners;
    }

    public void registerRequestPermissionsListeners(RequestPermissionsListener listener) {
        if (mRequestPermissionsListeners == null) {
            mRequestPermissionsListeners = new ArrayList<>();
        }

        // Duplicates are not checked, so a listener registered twice is called twice per result.
        mRequestPermissionsListeners.add(listener);

        Log.d("PERMREQULIST", "Registered listener " + listener + ", listeners : " + mRequestPermissionsListeners);
    }

    public void unregisterRequestPermissionsListeners(RequestPermissionsListener listener) {

        if (mRequestPermissionsListeners != null) {
            // Removes one occurrence only.
            mRequestPermissionsListeners.remove(listener);

            Log.d("PERMREQULIST", "UnRegistered listener " + listener + ", listeners : " + mRequestPermissionsListeners);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results are dropped when no listener is registered.
        if(mRequestPermissionsListeners != null && mRequestPermissionsListeners.size() > 0) {

            // Iterate over a copy since handled listeners are removed from the list
            for (RequestPermissionsListener listener : new ArrayList<>(mRequestPermissionsListeners)) {

                if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    // Remove a listener once it has handled the result; it has to
                    // register again explicitly if necessary
                    unregisterRequestPermissionsListeners(listener);
                }
            }
        }

    }
}
