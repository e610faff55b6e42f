/*
 * An ImageView that ignores its image and paints the triangle above the diagonal that runs from
 * the top-left corner to the bottom-right corner. It uses a named theme color from Colors, or
 * green when the name is missing or does not resolve. The color is looked up on every draw, so
 * onColorsLoaded only needs to invalidate.
 */
package com.gallavia.platform.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.gallavia.platform.R;

public class EZListItemRead extends ImageView implements Colors.ColorsListener {
    public EZListItemRead(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixHardwareAcceleration();
        initFromAttributes(context, attrs);
    }

    public EZListItemRead(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fixHardwareAcceleration();
        initFromAttributes(context, attrs);
    }

    /**
     * Set only in initFromAttributes, from index 1, and stays null when that attribute is absent.
     */
    private String mDrawableColorName;

    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ez);

        if (array.hasValue(1)) {
            mDrawableColorName = array.getString(1);
        }

        array.recycle();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void fixHardwareAcceleration() {
        // True only for API levels 15 to 20, both included.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Use a software layer on these API levels so the path clipping is drawn:
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * super.onDraw is never called, so the ImageView's own drawable is not painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //Custom drawing, not using properties, because we draw a triangle:

        Integer color = null;
        if (mDrawableColorName != null) {
            color = Colors.getColor(getContext(), EZListItemRead.this, mDrawableColorName);
        }

        if (color == null) {
            color = Color.GREEN; //default color
        }

        //Save canvas state
        canvas.save();

        //Create a path with coordinates:
        Path path = new Path();
        // The vertices are (0,0), (width,0) and (width,height). For a 100 by 60 view the triangle
        // has corners at (0,0), (100,0) and (100,60), and drawColor fills only that clipped area.
        path.moveTo(0.0f, 0.0f);
        path.lineTo(getWidth(), 0.0f);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0.0f, 0.0f);

        //clip canvas with path:
        canvas.clipPath(path);

        //Color the triangle:
        canvas.drawColor(color);

        //Restore canvas state
        canvas.restore();
    }

    @Override
    public void onColorsLoaded() {
        this.invalidate();
    }
}
