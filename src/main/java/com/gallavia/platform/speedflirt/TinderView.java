/*
 * Moves itself in a circle while animation is switched on, by replacing its own layout params
 * every 20 ms.
 */
package com.gallavia.platform.speedflirt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TinderView extends LinearLayout {

    private boolean mAnimate = false;
    private float mAngle = 20;

    public TinderView(Context context) {
        super(context);
        // Each constructor schedules one step even while animation is off; later steps only chain
        // while mAnimate is true.
        testMove();
    }

    public TinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        testMove();
    }

    private void testMove() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The margins trace a circle of radius 100 px as the angle grows 0.1 rad per step;
                // at angle 0 the offset is (0, 100).
                float xt = (float)(Math.sin(mAngle) * 100);
                float yt = (float)(Math.cos(mAngle) * 100);
                layoutParams.setMargins((int)xt, (int)yt, 0, 0);

                setLayoutParams(layoutParams);

                invalidate();

                mAngle += 0.1f;
                if (mAnimate) {
                    testMove();
                }
            }
        }, 20);
    }

    public void switchAnimation() {
        mAnimate = !mAnimate;
        
        if (mAnimate) {
            testMove();
        }
    }
}
