/*
 * Colors are resolved by name through Colors and retried when they finish loading, and refreshing
 * requests are held back until the first measure.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.gallavia.platform.R;

/**
 * SwipeRefreshLayout using the theme colors; refreshing state set before the
 * first measure is applied once the layout has been measured.
 */
public class EZSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean mMeasured = false;
    /**
     * Pending state replayed in onMeasure; it stays false unless setRefreshing ran before the
     * first measure.
     */
    private boolean mPreMeasureRefreshing = false;

    public EZSwipeRefreshLayout(Context context) {
        super(context);
        setColors(context);
    }

    public EZSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColors(context);
    }

    private void setColors(final Context context) {
        if (!isInEditMode()) {
            // Passing itself as the callback makes setColors run again once colors load; when the
            // default color is not yet available, nothing is applied now.
            Integer color = Colors.getColor(context, new Colors.ColorsListener() {
                @Override
                public void onColorsLoaded() {
                    setColors(context);
                }
            }, context.getString(R.string.color_default));

            if (color != null) {
                int[] rgb = {
                        Colors.getColor(context, null, context.getString(R.string.color_default)),
                        Colors.getColor(context, null, context.getString(R.string.color_small))
                };

                setColorSchemeColors(rgb);
                setProgressBackgroundColorSchemeColor(
                        Colors.getColor(context, null, context.getString(R.string.color_background)));
            }
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        if (!mMeasured) {
            // The flag is set before the replay so that setRefreshing reaches the superclass
            // instead of storing the value again.
            mMeasured = true;
            setRefreshing(mPreMeasureRefreshing);
        }
    }
    @Override
    public void setRefreshing(boolean refreshing) {
        if (mMeasured) {
            super.setRefreshing(refreshing);
        } else {
            // Only the last call before the first measure counts: setRefreshing(true) followed by
            // setRefreshing(false) leaves the spinner off.
            mPreMeasureRefreshing = refreshing;
        }
    }

}
