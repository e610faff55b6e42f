/*
 * A LinearLayout that takes its background color, and a tint for its background drawable, from
 * named theme colors resolved through Colors, and it adds custom drawable states held in a
 * CustomStateUtils. Attributes from the ez styleable set the color names, and then onColorsLoaded
 * resolves those names and applies the colors. Every drawable state change runs onColorsLoaded
 * again, so each setter that changes a state or a name ends in a recolor.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallavia.platform.R;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Custom EZ LinearLayout with themed colors and custom drawable states.
 */
public class EZLinearLayout extends LinearLayout implements Colors.ColorsListener {

    /**
     * Starts null and is created on first use by getStateUtils, so read it only through that
     * method.
     */
    private CustomStateUtils mStateUtils;

    /**
     * The one-argument constructor keeps this default as it is. Setting it to null turns off the
     * background color step in onColorsLoaded.
     */
    private String mBackgroundColorName = "background-color";

    private String mDrawableColorName;

    public EZLinearLayout(Context context) {
        super(context);
    }

    public EZLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initFromAttributes(context, attrs);
    }

    /**
     * A true value at index 7 takes priority over any name at index 0 and sets the background name
     * to null. The names at index 1 and index 15 are optional. The array is recycled before
     * onColorsLoaded runs, and onColorsLoaded does not read it.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ez);

        boolean ignore_background_color = false;
        if (array.hasValue(7)) {
            ignore_background_color = array.getBoolean(7, false);
        }

        if (ignore_background_color) {
            mBackgroundColorName = null;
        } else if (array.hasValue(0)) {
            mBackgroundColorName = array.getString(0);
        }

        if (array.hasValue(1)) {
            mDrawableColorName = array.getString(1);
        }

        if (array.hasValue(15)) {
            getStateUtils().setSelectedColorName(array.getString(15));
        }

        array.recycle();

        this.onColorsLoaded();
    }

    @Override
    public void onColorsLoaded() {
        if (mBackgroundColorName != null) {
            Integer color = Colors.getColor(getContext(), this, mBackgroundColorName);
            if (color != null) {
                this.setBackgroundColor(color);
            }
        }

        // The background is read after setBackgroundColor, so the tint step works on whatever
        // drawable that call left in place. When no color is found, any earlier filter is cleared
        // so that an old tint does not stay after a state change.
        Drawable background = this.getBackground();
        if (background != null) {
            Integer color = Colors.getColor(getContext(), this, mDrawableColorName);
            if (color == null) {
                //Fall back to the state background color if no drawable color was found:
                color = Colors.getColor(getContext(), this, getStateUtils().getBackgroundColorName(getContext()));
            }
            if (color != null) {
                background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            } else {
                background.clearColorFilter();
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The custom state count is added to extraSpace so the framework array has room for the
        // merged states, which are then written into that same array.
        int[] states = super.onCreateDrawableState(extraSpace + this.getStateUtils().getStatesNumber());

        ArrayList<Integer> newStatesArray = this.getStateUtils().mergeStates(states);
        int[] newStates = ArrayUtils.toPrimitive(newStatesArray.toArray(new Integer[newStatesArray.size()]));
        mergeDrawableStates(states, newStates);
        return states;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Resolving the colors again here lets the state-based fallback color in onColorsLoaded
        // follow each state change.
        this.onColorsLoaded();
    }

    public CustomStateUtils getStateUtils() {
        if (mStateUtils == null) {
            mStateUtils = new CustomStateUtils();
        }

        return mStateUtils;
    }

    /**
     * Each state setter ends with refreshDrawableState, which leads to drawableStateChanged and so
     * to a recolor.
     */
    public void setKissed(boolean kissed) {
        this.getStateUtils().setKissed(kissed);
        this.refreshDrawableState();
    }

    public void setSelectedState(boolean selected) {
        this.getStateUtils().setSelected(selected);
        this.refreshDrawableState();
    }

    public void setSelectedColorName(String selectedColorName) {
        this.getStateUtils().setSelectedColorName(selectedColorName);
        this.refreshDrawableState();
    }

    public void setPscState(Integer attrId) {
        this.getStateUtils().setPscState(attrId);
        this.refreshDrawableState();
    }

    /**
     * The name setters recolor directly because no drawable state changes.
     */
    public void setDrawableColorName(String drawableColorName) {
        mDrawableColorName = drawableColorName;
        this.onColorsLoaded();
    }

    public void setBackgroundColorName(String backgroundColorName) {
        mBackgroundColorName = backgroundColorName;
        this.onColorsLoaded();
    }
}
