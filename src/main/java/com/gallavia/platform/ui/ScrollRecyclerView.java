/*
 * A RecyclerView that scrolls itself by a few pixels on every draw pass while the user is not
 * touching it. It pauses when a touch goes down and resumes on release or cancel.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollRecyclerView extends RecyclerView {
    private boolean mUserTouch;
    private float mSpeed = 1f;

    public ScrollRecyclerView(Context context) {
        super(context);
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // Scroll automatically while the user is not touching the list
        if (!mUserTouch) {
            // The step per frame is 2% of the view height times mSpeed, so 1.0 on a 500 px view
            // gives 10 px. A nonzero speed that truncates to 0 is bumped to 1 or -1 so scrolling
            // never stalls, while a speed of exactly 0 stops it.
            int speed = (int) (mSpeed * getHeight() * 0.02f);
            if (speed == 0) {
                if (mSpeed > 0) {
                    speed = 1;
                } else if (mSpeed < 0) {
                    speed = -1;
                }
            }
            scrollBy(speed, 0);
        }
        // Invalidating on every draw keeps frames coming, and those frames are what drive the
        // scroll.
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            mUserTouch = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mUserTouch = false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        mUserTouch = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);

        return super.onTouchEvent(ev);
    }
}
