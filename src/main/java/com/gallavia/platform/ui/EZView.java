/*
 * View that paints its background from a colour name looked up through Colors, and adds custom
 * drawable states kept in its own CustomStateUtils. The name comes from index 0 of the ez
 * attributes or from setBackgroundColorName, and onColorsLoaded looks it up and applies it each
 * time. The state setters call refreshDrawableState so that onCreateDrawableState merges in the
 * current custom states.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.gallavia.platform.R;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Loads and sets the background color if it is specified from XML, and keeps custom drawable
 * states for the view.
 */
public class EZView extends View implements Colors.ColorsListener {
    private String mBackgroundColorName;

    private CustomStateUtils mStateUtils;

    public EZView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    public EZView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);

    }

    private void initFromAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ez);
        if (a.hasValue(0)) {
            mBackgroundColorName = a.getString(0);
        }
        a.recycle();
        // Applied during construction itself; nothing is posted for later.
        onColorsLoaded();
    }

    @Override
    public void onColorsLoaded() {
        // Background Color
        final Integer backgroundColor = Colors.getColor(getContext(), this, mBackgroundColorName);
        // A null lookup keeps the current background, so clearing the name does not remove a
        // colour set earlier.
        if (backgroundColor != null) {
            setBackgroundColor(backgroundColor);
        }
        invalidate();
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Extra slots equal to the number of custom states are reserved so that
        // mergeDrawableStates can add the merged states to the array.
        final int[] states = super.onCreateDrawableState(
            extraSpace
            + getStateUtils().getStatesNumber()
        );
        final ArrayList<Integer> newStatesArray = getStateUtils().mergeStates(states);
        final int[]
            newStates =
            ArrayUtils.toPrimitive(newStatesArray.toArray(new Integer[newStatesArray.size()]));
        mergeDrawableStates(states, newStates);
        return states;
    }

    /**
     * Always uses its own instance, even when duplicateParentState is set.
     */
    private CustomStateUtils getStateUtils() {
        if (mStateUtils == null) {
            mStateUtils = new CustomStateUtils();
        }
        return mStateUtils;
    }

    public void setKissed(final boolean kissed) {
        getStateUtils().setKissed(kissed);
        refreshDrawableState();
    }

    public void setSelectedState(final boolean selected) {
        getStateUtils().setSelected(selected);
        refreshDrawableState();
    }

    public void setPscState(final int attrId) {
        getStateUtils().setPscState(attrId);
        refreshDrawableState();
    }

    public void setBackgroundColorName(final String name) {
        mBackgroundColorName = name;
        onColorsLoaded();
    }
}
