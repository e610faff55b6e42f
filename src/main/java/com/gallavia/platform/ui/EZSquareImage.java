/*
 * An ImageView forced square, whose side comes from either the width or the height offered by the
 * parent, as chosen by Direction.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EZSquareImage extends ImageView {
    public enum Direction {HEIGHT_FOLLOWS_WIDTH, WIDTH_FOLLOWS_HEIGHT}

    private Direction mDirection = Direction.HEIGHT_FOLLOWS_WIDTH;

    public EZSquareImage(Context context) {
        super(context);
    }

    public EZSquareImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EZSquareImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only read in onMeasure, so a change shows at the next measure pass.
     */
    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDirection == Direction.HEIGHT_FOLLOWS_WIDTH) {
            // Only the spec size is used, whatever its mode; a parent offering a width of 300
            // yields a 300 by 300 view.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width);
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(height, height);
        }
    }
}
