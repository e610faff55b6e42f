/*
 * Keeps one inflated bar in step with whichever BaseFragment is current. onFragmentChanged stores
 * the fragment and back listener, and update() rewrites the title, button visibility, drawer badge
 * and big title from the fragment's answers, then applies its colours. Calls may come before or
 * after the view exists, so each entry point checks for views first, and onCreateView replays
 * update() for a fragment set earlier. Clicks go back out: back and close to the listener, title
 * and badge to the fragment's drawer menu, options and the popup menu to the fragment.
 */
package com.gallavia.platform.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.R;

/**
 * The action bar of the activities: it shows the displayed fragment's title, a back button for
 * stacked fragments or an "x" for closable ones, the fragment's options button and menu, the
 * drawer badge, an optional big title, and the fragment's colours.
 */
public class ActionBarFragment extends Fragment implements Colors.ColorsListener {

    public interface ActionBarFragmentListener {
        void onClickOnBack();
    }

    private View mBarView;
    private TextView mBackView;
    private TextView mTitleView;
    private TextView mDrawerCountView;
    private TextView mBigTitleView;
    private TextView mOptionsView;
    private TextView mMenuView;
    private TextView mCloseView;

    private BaseFragment mFragment;
    private ActionBarFragmentListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.actionbar_fragment, container, false);
        mBarView = view.findViewById(R.id.actionBarLayout);
        mBackView = (TextView) view.findViewById(R.id.actionBarBack);
        mTitleView = (TextView) view.findViewById(R.id.actionBarTitle);
        mDrawerCountView = (TextView) view.findViewById(R.id.actionBarDrawerCount);
        mBigTitleView = (TextView) view.findViewById(R.id.actionBarBigTitle);
        mOptionsView = (TextView) view.findViewById(R.id.actionBarOptions);
        mMenuView = (TextView) view.findViewById(R.id.actionBarMenu);
        mCloseView = (TextView) view.findViewById(R.id.actionBarClose);

        // Back and close share one handler; update() shows at most one of them, so the listener
        // sees a single back action either way.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickOnBack();
                }
            }
        };
        mBackView.setOnClickListener(backListener);
        mCloseView.setOnClickListener(backListener);

        // Tapping the title or badge does nothing unless the fragment has a drawer menu.
        View.OnClickListener drawerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null && mFragment.hasDrawerMenu()) {
                    mFragment.onClickOnDrawerMenu();
                }
            }
        };
        mTitleView.setOnClickListener(drawerListener);
        mDrawerCountView.setOnClickListener(drawerListener);

        mOptionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) {
                    mFragment.onClickOnOptionsButton();
                }
            }
        });

        mMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        // An onFragmentChanged call made before this view existed only stored the fragment,
        // because mBarView was still null, so the bar is filled here.
        if (mFragment != null) {
            update();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // During onCreateView getView() is still null, so the colour pass inside update() could
        // set text colours but not the background; repeating it here applies the background too.
        if (mFragment != null) {
            applyColors();
        }
    }

    /**
     * Shows the bar for the given fragment.
     *
     * @param fragment The displayed fragment
     * @param listener Called on a click on the back or close button
     */
    public void onFragmentChanged(BaseFragment fragment, ActionBarFragmentListener listener) {
        mFragment = fragment;
        mListener = listener;
        // mBarView is set only once onCreateView has run; before that update() would dereference
        // null views, and the stored fragment is shown later by onCreateView.
        if (mBarView != null) {
            update();
        }
    }

    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void showActionBar() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    public void hideActionBar() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onColorsLoaded() {
        // Colours may arrive before any fragment is set or before the view is inflated, and
        // applyColors needs both.
        if (mFragment != null && mBarView != null) {
            applyColors();
        }
    }

    private void update() {
        BaseFragment fragment = mFragment;
        boolean closable = fragment.isClosable();

        mTitleView.setText(fragment.getDisplayTitle(getActivity()));
        // A closable fragment shows only the "x"; the back arrow appears only for a non-closable
        // fragment that stacks for back.
        mBackView.setVisibility(!closable && fragment.stackFragmentForBack() ? View.VISIBLE : View.GONE);
        mCloseView.setVisibility(closable ? View.VISIBLE : View.GONE);
        mOptionsView.setVisibility(fragment.hasOptionsButton() ? View.VISIBLE : View.GONE);
        mMenuView.setVisibility(fragment.hasMenu() ? View.VISIBLE : View.GONE);

        // A fragment without a drawer menu counts as 0 and hides the badge even if getDrawerCount
        // is positive; a count of 3 shows "3".
        int drawerCount = fragment.hasDrawerMenu() ? fragment.getDrawerCount() : 0;
        mDrawerCountView.setText(String.valueOf(drawerCount));
        mDrawerCountView.setVisibility(drawerCount > 0 ? View.VISIBLE : View.GONE);

        String bigTitle = fragment.getActionBarBigTitleText(getActivity());
        mBigTitleView.setText(bigTitle);
        // Only null hides the big title; an empty string keeps the view visible.
        mBigTitleView.setVisibility(bigTitle != null ? View.VISIBLE : View.GONE);

        applyColors();
    }

    private void applyColors() {
        // this is passed as the Colors listener, so onColorsLoaded can reapply colours later; a
        // null colour leaves the current one in place.
        Integer background = Colors.getColor(getActivity(), this, mFragment.getActionBarBackgroundColorName());
        if (background != null && getView() != null) {
            getView().setBackgroundColor(background);
        }
        Integer text = Colors.getColor(getActivity(), this, mFragment.getActionBarTextColorName());
        if (text != null) {
            // The drawer badge is left out of this list and keeps its own text colour.
            for (TextView textView : new TextView[]{mBackView, mTitleView, mBigTitleView, mOptionsView,
                    mMenuView, mCloseView}) {
                textView.setTextColor(text);
            }
        }
    }

    private void showMenu(View anchor) {
        // The fragment is captured in a final local so item clicks reach the fragment that built
        // the menu even if another one is set while it is open.
        final BaseFragment fragment = mFragment;
        if (fragment == null || !fragment.hasMenu()) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.inflate(fragment.getMenuResource());
        // The fragment gets the inflated menu before it is shown, so it can adjust the items
        // first.
        fragment.onMenuInflated(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return fragment.onMenuItemSelected(item);
            }
        });
        popupMenu.show();
    }
}
