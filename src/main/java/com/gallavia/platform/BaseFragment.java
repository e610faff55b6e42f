package com.gallavia.platform;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.gallavia.tracking.Analytics;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Default hooks that the activity queries for the action bar, menu and drawer. Subclasses must
 * decide whether they are cached and whether they stack for back navigation.
 */
@Instrumented
public abstract class BaseFragment extends Fragment implements TraceFieldInterface {
    private String mDisplayTitle;

    public interface FragmentAnimationListener {
        void onAnimationEnded(BaseFragment fragment);
    }

    private FragmentAnimationListener mListener;

    /***
     * Indicates if the given fragment contains a menu
     *
     * @return True or false
     */
    public boolean hasMenu() {
        return false;
    }

    /***
     * Gets the menu item resource ID for this fragment
     *
     * @return The resource ID of this menu to inflate
     */
    public int getMenuResource() {
        // 0 means no menu resource; this is consistent with hasMenu() returning false.
        return 0;
    }

    /***
     * Invoked when a new menu item associated with this fragment is selected
     *
     * @param item The selected item
     * @return True if handled or false if not
     */
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /***
     * Invoked when a new menu item has been inflated
     *
     * @param menu THe created menu instance
     */
    public void onMenuInflated(Menu menu) {

    }

    /***
     * Indicates if this fragment is closable by clicking on the x button
     *
     * @return true or false
     */
    public boolean isClosable() {
        return false;
    }

    /***
     * Indicates if shortcuts bars had to be displayed or not with this
     * fragment.
     *
     * @return true or false
     */
    public boolean displayShortcuts() {
        return true;
    }

    /***
     * Indicates if the action bar has to be displayed or not with this
     * fragment.
     *
     * @return true or false
     */
    public boolean displayActionBar() {
        return true;
    }

    /***
     * Indicates if the given fragment can display the drawer menu when the user
     * click on the current fragment title
     *
     * @return True if drawer menu is displayed or false if not
     */
    public boolean hasDrawerMenu() {
        return false;
    }

    /***
     * Retrieves the number of elements that the drawer has to create
     *
     * @return The number of elements (>= 0), or 0 if this fragment has no
     * drawer menu to display
     */
    public int getDrawerCount() {
        // Stays 0 whenever hasDrawerMenu() is false.
        return 0;
    }

    /***
     * This method is called on a click on the drawer menu
     */
    public void onClickOnDrawerMenu() {

    }

    /***
     * Indicates if the given fragment can display an options button (3 dots)
     *
     * @return True if this button is displayed or false if not
     */
    public boolean hasOptionsButton() {

        return false;
    }

    /***
     * This method is called on a click on the options button
     *
     */
    public void onClickOnOptionsButton() {

    }

    /***
     * Sets if the current fragment has to be forced reloaded even if the
     * fragment has been kept into memory and already loaded in the past
     *
     * @param shouldForceReload True or false
     */
    public void forceReload(boolean shouldForceReload) {

    }

    /**
     * Indicates if the given fragment should be kept into memory after a
     * getOrCreate() request is done. This way any fragment's execution state
     * (such as a previously filled list, or user-made field inputs) is kept
     * even after a pause / launch context.
     *
     * @return true for a persistent fragment (in-memory) or false for a normal
     * drop-able fragment
     */
    public abstract boolean keepInMemory();

    /**
     * Indicates if the given fragment should be (visually in the UI) stacked in
     * the fragments stack (in-memory list as well)
     *
     * @return true to stack the fragment on top of the previous ones or false
     * to replace the whole stack with it
     */
    public abstract boolean stackFragmentForBack();

    /**
     * Indicates if the given fragment should animate its layout transitions
     * between pushing and poping itself.
     * <p/>
     * Usually set to true, by default, but this could be useful if the
     * fragment's content requires different sliding in and out.
     *
     * @return true to animate transitions (default), false if not
     */
    public boolean animateLayoutTransitions() {
        return true;
    }

    /**
     * Optionnally sets a displayed title for the fragment (used in
     * getDisplayTitle else must be overriden)
     *
     * @param text The text title to show or null
     */
    public void setDisplayTitle(String text) {
        // BaseActivity.getOrCreateFragment also calls this for non-null titles.
        mDisplayTitle = text;
    }

    /**
     * Retrieves the displayed title of the page
     *
     * @param context The context if necessary to convert titles
     * @return The string to display or null if none was set
     */
    public String getDisplayTitle(Context context) {
        // The context is unused here; overriding classes may need it to resolve titles.
        return mDisplayTitle;
    }

    /**
     * Sets a completion listener to listen when the animations in this
     * fragment ends
     *
     * @param listener The listener to set or null to remove any previous listeners
     */
    public void setAnimationListener(FragmentAnimationListener listener) {
        mListener = listener;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
                                       int nextAnim) {
        // The animation listener fires at most once: it is cleared before it is invoked, so a
        // listener set during the callback is kept for the next animation.
        Animation a;

        // With no animation resource, the listener fires synchronously while the animation is
        // being created.
        if (nextAnim == 0) {
            a = super.onCreateAnimation(transit, enter, nextAnim);

            if (mListener != null) {
                FragmentAnimationListener listener = mListener;
                mListener = null;
                listener.onAnimationEnded(this);
            }
        } else {
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (a != null) {
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The listener is read when the animation ends, so a listener set after
                        // creation but before the end still fires.
                        if (mListener != null) {
                            FragmentAnimationListener listener = mListener;
                            mListener = null;
                            listener.onAnimationEnded(BaseFragment.this);
                        }
                    }
                });
            }
        }

        return a;
    }

    /**
     * Method to retrieve the generic name for the header background of the
     * fragment's action bar
     *
     * @return String value by default "control-bar-background-color" else can be overriden
     */
    public String getActionBarBackgroundColorName() {
        // Default name, overridable per fragment; the activity resolves the actual colour.
        return "control-bar-background-color";
    }

    /**
     * Method to retrieve the generic name for the header text color of the
     * fragment's action bar
     *
     * @return String value by default "text-color" else can be overriden
     */
    public String getActionBarTextColorName() {
        return "text-color";
    }

    /**
     * Method to retrieve the header displayed text for the given fragment
     *
     * @return String can be null if no big header has to be displayed
     */
    public String getActionBarBigTitleText(Context context) {
        // Null means no big header is displayed.
        return null;
    }

    /**
     * This is only for New Relic and Google Analytics communication
     *
     */
    @Override
    public void onStart() {
        super.onStart();
        // Each fragment start is reported as an activity start. It must stay paired with
        // activityStopped in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
        Analytics.get().trackChangeView(this);
    }

    /**
     * This is only for New Relic communication
     *
     */
    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
