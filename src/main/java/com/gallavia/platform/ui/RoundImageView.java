package com.gallavia.platform.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.gallavia.platform.R;

/**
 * A RoundImageView is just like a normal ImageView, with the exception
 * that it will automatically clip it's image into a circle shape, as well as
 * provide the possibility of rendering a circle border around the image.
 */
public class RoundImageView extends ImageView implements Colors.ColorsListener {
    /**
     * Can be set by layout inflater. The color is looked up by name when drawing; onColorsLoaded triggers a redraw.
     */
    private String mBorderColorName;
    private int mBorderSize = 0;
    /**
     * An explicit color, when set, wins over mBorderColorName. With neither, the border is white.
     */
    private Integer mBorderColor;

    /**
     * Cache the path we use to clip the drawable instead of creating it each time
     */
    Path mPath;

    /**
     * Cache the paint used to draw the border, and update its properties instead of creating a new one each time
     */
    Paint mBorderPaint;


    public RoundImageView(Context context) {
        super(context);
        fixHardwareAcceleration();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixHardwareAcceleration();
        initFromAttributes(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fixHardwareAcceleration();
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ez);
        // A border color attribute takes precedence. The color name is only read when no color is
        // given.
        if (ta.hasValue(10)) {
            mBorderColor = ta.getColor(10, Color.WHITE);
        } else if (ta.hasValue(11)) {
            mBorderColorName = ta.getString(11);
        }
        if (ta.hasValue(12))
            mBorderSize = ta.getDimensionPixelSize(12, 0);
        ta.recycle();
    }

    @TargetApi(14)
    private void fixHardwareAcceleration() {
        // Applies to API 15 to 20 only.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Use a software layer so that clipPath renders correctly on these versions
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        this.invalidate();
    }

    public void setBorderSize(int borderWidth) {
        mBorderSize = borderWidth;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting 1 keeps the circle inside the last pixel row and column. A 101 px wide view
        // gives w = 100 and a center of 50.
        final int w = getWidth() - 1;
        final int h = getHeight() - 1;
        canvas.save();

        // Clip the drawable into a circular shape
        if (mPath == null) {
            mPath = new Path();
        }
        mPath.reset();
        mPath.addCircle(w / 2, h / 2, Math.min(w / 2, h / 2) - 1, Path.Direction.CW);
        canvas.clipPath(mPath);

        // Then super will draw the drawable circularly
        super.onDraw(canvas);

        // Restoring before drawing the border leaves the border unclipped.
        canvas.restore();

        // Draw the border too
        int color;
        if (mBorderColor == null) {
            if (mBorderColorName != null) {
                // This view is passed as the Colors listener. Until the name resolves, white is
                // used and onColorsLoaded redraws.
                Integer col = Colors.getColor(getContext(), this, mBorderColorName);
                color = col != null ? col : Color.WHITE;
            } else {
                color = Color.WHITE;
            }
        } else {
            color = mBorderColor;
        }

        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setAntiAlias(true);
        }
        mBorderPaint.setStrokeWidth(mBorderSize);
        mBorderPaint.setColor(color);
        // The stroke is centered on the radius, so subtracting half its width keeps it inside the
        // view. Radius 50 with size 4 draws at 48, covering 46 to 50.
        canvas.drawCircle(w / 2, h / 2, Math.min(w / 2, h / 2) - mBorderSize / 2, mBorderPaint);
    }

    @Override
    public void onColorsLoaded() {
        invalidate();
    }
}
