/*
 * A tab-like button showing an icon glyph with an optional count badge. updateContent sets its
 * name, colors and fixed height, and selectTab switches it between its idle and selected looks.
 * Selection either hands a state id to the container, when the name maps to a PSC.Type, or
 * recolors the icon with the selected color name. inflateButton runs in the constructor, so the
 * child views exist before any other method is called.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;

public class ShortCutButton extends EZLinearLayout {

    private EZTextView mIconView;
    private EZTextView mCounterView;
    private EZRelativeLayout mRlContainer;

    private String mSelectedColorName;
    private String mIdleColorName;
    private String mName;
    private String mDisplayTitle;
    private String mCounterName;

    private boolean mIsSelected;

    public ShortCutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateButton(context);
    }

    private void inflateButton(Context context) {
        // Clearing first means the shortcut layout replaces any children declared in XML.
        removeAllViews();

        final LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.shortcut_button, this, true);
        mIconView = (EZTextView) this.findViewById(R.id.iconView);
        mCounterView = (EZTextView) this.findViewById(R.id.counterView);
    	mRlContainer = (EZRelativeLayout) findViewById(R.id.rl_container);
    }

    public void updateContent(String name, String displayTitle, String iconCode, int buttonHeight, String iconIdleColor, String iconSelectedColor, String idleBackgroundColor) {
        mName = name;
        mDisplayTitle = displayTitle;
        mIdleColorName = iconIdleColor;
        mSelectedColorName = iconSelectedColor;

        mIconView.setText(iconCode);
        // The idle color is applied only when the name resolves to a color; otherwise the icon
        // keeps its current text color.
        Integer idleColor = Colors.getColor(getContext(), this, mIdleColorName);
        if (idleColor != null) {
            mIconView.setTextColor((int)idleColor);
        }

        if (idleBackgroundColor != null) {
            this.setBackgroundColorName(idleBackgroundColor);
        }

        // When no selected color is given, selectTab falls back to the app's default color name.
        if (mSelectedColorName == null) {
            mSelectedColorName = getContext().getString(R.string.color_default);
        }

        // Configure the gravity to center the icon
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Resize the height to a fixed size
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        // The height is fixed to buttonHeight pixels, and the 0.5 weight splits extra space in a
        // LinearLayout parent in proportion to the other children's weights.
        layoutParams.weight = .5f;
        setLayoutParams(layoutParams);
    }

    /**
     * @param componentType Name of the counter.
     * @param count         Number to display on the CounterView.
     */
    public void initCounter(String componentType, int count) {
        mCounterName = componentType;
        updateCounter(count);
    }

    /**
     * Show the counter, or hide it if the count is 0 or less.
     *
     * @param count Number to display.
     */
    public void updateCounter(int count) {
    	// Counts above 99 are capped in the badge, so 150 displays as 99+, and zero or a negative
    	// count hides the badge entirely.
    	if(count > 0) {
    		mCounterView.setVisibility(View.VISIBLE);
	        if (count > 99) {
	            mCounterView.setText("99+");
	        } else {
	        	mCounterView.setText("" + count);
	        }
    	} else {
    		mCounterView.setVisibility(View.GONE);
    	}

    }

    public String getCounterName() {
        return mCounterName;
    }

    public void selectTab(boolean selected) {

        if(selected){
        	// A name matching a PSC.Type only sets the container state and leaves the icon color
        	// unchanged; any other name recolors the icon instead.
        	PSC.Type type = PSC.Type.getType(getName());

        	if(type != null){
        		mRlContainer.setPscState(type.getStateId());
        	} else {
		        if (mSelectedColorName != null) {
		            mIconView.setTextColorName(mSelectedColorName);
		        }
        	}
        } else {
        	// Deselecting always clears the container state and restores the idle icon color,
        	// whichever path selection took.
        	mRlContainer.setPscState(null);
            mIconView.setTextColorName(mIdleColorName);
        }

        mIsSelected = selected;
        this.invalidate();
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayTitle() {
        return mDisplayTitle;
    }
}
