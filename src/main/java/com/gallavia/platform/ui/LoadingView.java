/*
 * Full-screen loading placeholder inflated from the loading layout; the constructor taking a
 * parent attaches it right away.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallavia.platform.R;

public class LoadingView extends LinearLayout {
    public LoadingView(Context context) {
        super(context);
        inflate(context, R.layout.loading_layout, this);
        // Make it match the whole screen
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        // When no layout params exist yet, new MATCH_PARENT ones are made; otherwise both
        // dimensions of the existing params are widened in place.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(lp);
    }

    /**
     * Used for XML inflation: it inflates nothing and leaves sizing to the layout attributes.
     */
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, ViewGroup parent) {
        this(context);
        parent.addView(this);
    }
}
