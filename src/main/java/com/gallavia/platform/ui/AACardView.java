/*
 * A CardView whose children are drawn with anti-aliasing forced on, through a draw filter set on
 * the canvas before they are dispatched.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class AACardView extends CardView {

    PaintFlagsDrawFilter mFilters;

    public AACardView(Context context) {
        super(context);
        init();
    }

    public AACardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Clearing and setting the same flag turns anti-aliasing on for every paint drawn through
        // the canvas.
        mFilters = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        canvas.setDrawFilter(mFilters);
        super.dispatchDraw(canvas);
    }

}
