/*
 * Holds three custom view states, set through the setters: a kissed flag, a selected flag with an
 * optional color name, and an optional PSC state value. The getters derive from them a dimmed text
 * color, the color name to use, and the list of state attributes to add to a drawable state.
 * getStatesNumber returns exactly the size of the list mergeStates builds, as both check the same
 * three conditions.
 */
package com.gallavia.platform.ui;

import android.content.Context;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;

import java.util.ArrayList;

/**
 * Utils class holding the custom drawable states (kissed, selected, PSC) of a view
 */
public class CustomStateUtils {

    private static final int KISSED_STATE = R.attr.kissed_state;

    private static final int SELECTED_STATE = R.attr.selected_state;

    /**
     * Null means no PSC state; otherwise the value is both looked up as a PSC.Type and added
     * unchanged as a drawable state attribute.
     */
    private Integer mPSCState;
    private boolean mIsKissed;
    private boolean mIsSelected;
    private String mSelectedColorName;

    public int getTextColor(Context context, int textColor) {
        if (mIsKissed) {
            // Kissed replaces the alpha with the disabled_alpha_value resource; with 128 there,
            // 0xFF112233 becomes 0x80112233.
            textColor = Colors.forceAlphaToColor(textColor, context.getResources().getInteger(R.integer.disabled_alpha_value));
        }

        return textColor;
    }


    public String getTextColorName(Context context) {
        String textColorName = null;
        // A PSC state wins over selection; the selected color name is used only when selected and
        // set, else the result is null.
        if (mPSCState != null) {
            PSC.Type type = PSC.Type.getType(mPSCState.intValue());
            textColorName = type.getBackgroundColorName(context);
        } else if (mIsSelected && mSelectedColorName != null) {
            textColorName = mSelectedColorName;
        }

        return textColorName;
    }

    public String getBackgroundColorName(Context context) {
        String backgroundColorName = null;
        if (mPSCState != null) {
            PSC.Type type = PSC.Type.getType(mPSCState.intValue());
            backgroundColorName = type.getBackgroundColorName(context);
        } else if (mIsSelected && mSelectedColorName != null) {
            backgroundColorName = mSelectedColorName;

        }

        return backgroundColorName;
    }

    public int getStatesNumber() {
        int num = 0;

        if (mIsKissed) {
            num++;
        }
        if (mPSCState != null) {
            num++;
        }
        if (mIsSelected) {
            num++;
        }

        return num;
    }

    /**
     * The list is built from this object's flags alone, in the order kissed, selected, PSC.
     */
    public ArrayList<Integer> mergeStates(int states[]) {
        ArrayList<Integer> mergedStates = new ArrayList<>();

        if (mIsKissed) {
            mergedStates.add(R.attr.kissed_state);
        }
        if (mIsSelected) {
            mergedStates.add(R.attr.selected_state);
        }
        if (mPSCState != null) {
            mergedStates.add(mPSCState);
        }

        return mergedStates;
    }

    private boolean hasState(int[] states, int stateToCheck) {
        boolean has = false;
        for (int currentState : states) {
            if (currentState == stateToCheck) {
                has = true;
                break;
            }
        }
        return has;
    }

    public void setKissed(boolean isKissed) {
        mIsKissed = isKissed;
    }

    public boolean isKissed() {
        return mIsKissed;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelectedColorName(String selectedColorName) {
        mSelectedColorName = selectedColorName;
    }

    public void setPscState(Integer pscState) {
        mPSCState = pscState;
    }
}
