/*
 * An ImageView that draws its image smoothed: each draw turns on bitmap filtering for the current
 * drawable and forces anti-aliasing through a canvas draw filter before the normal image drawing
 * runs.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AAImageView extends ImageView {

    PaintFlagsDrawFilter mFilters;

    public AAImageView(Context context) {
        super(context);
        init();
    }

    public AAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mFilters = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Set on each draw, so a drawable set after construction is filtered too.
            drawable.setFilterBitmap(true);
        }
        canvas.setDrawFilter(mFilters);
        super.onDraw(canvas);
    }

}
