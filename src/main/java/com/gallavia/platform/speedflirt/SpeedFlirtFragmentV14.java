/*
 * Shows the inherited mItems list as a stack of swipeable cards in a flingswipe
 * SwipeFlingAdapterView, with this fragment as its fling and item-click listener. A swipe or a
 * left/right button both end in a card-exit callback. That callback reports the user through
 * sendAction, then removes the front item and refreshes the adapter. While a card is dragged, the
 * left or right indicator text on the top card fades in with the drag progress. The indicator
 * views are looked up lazily and cached until the top card changes.
 */
package com.gallavia.platform.speedflirt;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.ui.EZTextView;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

@TargetApi(14)
public class SpeedFlirtFragmentV14 extends SpeedFlirtFragment implements SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener {

    public static final int VIEW_ANGLE = 7;

    private SwipeFlingAdapterView mSpeedFlirtView;
    private SpeedFlirtAdapter mAdapter;
    private EZTextView mLastTvIndicatorLeft;
    private EZTextView mLastTvIndicatorRight;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSpeedFlirtView = (SwipeFlingAdapterView) view.findViewById(R.id.swipe_container);
        // A new adapter is built over mItems when nothing is loaded yet or none exists; otherwise
        // the existing adapter is attached to the freshly inflated view and refreshed.
        if (super.isLoaded() == false || mAdapter == null) {
            mAdapter = new SpeedFlirtAdapter(getActivity(), mItems, mType);
            mSpeedFlirtView.setAdapter(mAdapter);
        } else {
            mSpeedFlirtView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        mSpeedFlirtView.setFlingListener(this);
        mSpeedFlirtView.setOnItemClickListener(this);

        // The cached indicators belong to card views of the previous layout, so they are dropped
        // and looked up again when needed.
        mLastTvIndicatorLeft = null;
        mLastTvIndicatorRight = null;

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onResultsLoaded() {
        if (mSpeedFlirtView != null && mAdapter != null) {
            // Card views already laid out are discarded so the stack is rebuilt from the new
            // results instead of keeping old cards.
            mSpeedFlirtView.removeAllViewsInLayout();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs after every card exit: removes the front item, forgets the departed card's indicators
     * so the next lookup finds those of the new top card, and refreshes the adapter.
     */
    protected void onCardExit() {
        super.removeFirst();

        mLastTvIndicatorLeft = null;
        mLastTvIndicatorRight = null;

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLeftCardExit(Object dataObject) {
        // The user is reported only when the exiting object is a User; the front item is removed
        // either way.
        if (dataObject != null && dataObject instanceof User) {
            super.sendAction(true, (User)dataObject);
        }
        onCardExit();
    }

    @Override
    public void onRightCardExit(Object dataObject) {
        if (dataObject != null && dataObject instanceof User) {
            super.sendAction(false, (User)dataObject);
        }
        onCardExit();
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {}

    /**
     * Left empty because the front item is removed in onCardExit once the exit callback has
     * reported it.
     */
    @Override
    public void removeFirstObjectInAdapter() {}

    @Override
    public void onScroll(float progress) {
        float leftProgress = 0;
        float rightProgress = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mItems.size() > 0 && mSpeedFlirtView.getSelectedView() != null) {
                // Negative progress drags left and positive drags right; e.g. -0.4 gives the left
                // indicator alpha 0.4 and the right one 0, so only one indicator shows at a time.
                leftProgress = (progress < 0 ? Math.abs(progress) : 0);
                rightProgress = (progress > 0 ? Math.abs(progress) : 0);

                getLastTvIndicatorLeft().setAlpha(leftProgress);
                getLastTvIndicatorRight().setAlpha(rightProgress);
            }
        }
    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {
        User user = mItems.get(itemPosition);
        super.onUserClicked(user);
    }

    @Override
    protected void onLeftClicked() {
        // Flings the top card from code; the resulting onLeftCardExit sends the action and removes
        // the item, while the indicator is shown fully right away.
        mSpeedFlirtView.getTopCardListener().selectLeft();
        if (mItems.size() > 0 && mSpeedFlirtView.getSelectedView() != null) {
            getLastTvIndicatorLeft().setAlpha(1.0f);
        }
    }

    @Override
    protected void onRightClicked() {
        mSpeedFlirtView.getTopCardListener().selectRight();
        if (mItems.size() > 0 && mSpeedFlirtView.getSelectedView() != null) {
            getLastTvIndicatorRight().setAlpha(1.0f);
        }
    }

    public EZTextView getLastTvIndicatorRight() {
        // Looks up the indicator on the currently selected card, makes it visible and caches it;
        // returns the cached view, or null when no card is selected.
        if (mLastTvIndicatorRight == null && mSpeedFlirtView != null && mSpeedFlirtView.getSelectedView() != null) {
            mLastTvIndicatorRight = (EZTextView)mSpeedFlirtView.getSelectedView().findViewById(R.id.tv_right);
            mLastTvIndicatorRight.setVisibility(View.VISIBLE);
        }
        return mLastTvIndicatorRight;
    }

    public EZTextView getLastTvIndicatorLeft() {
        if (mLastTvIndicatorLeft == null && mSpeedFlirtView != null && mSpeedFlirtView.getSelectedView() != null) {
            mLastTvIndicatorLeft = (EZTextView)mSpeedFlirtView.getSelectedView().findViewById(R.id.tv_left);
            mLastTvIndicatorLeft.setVisibility(View.VISIBLE);
        }
        return mLastTvIndicatorLeft;
    }
}
