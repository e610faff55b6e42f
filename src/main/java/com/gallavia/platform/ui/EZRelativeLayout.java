/*
 * Relative layout that paints its background from a named color and carries extra drawable states
 * through CustomStateUtils. Attributes are read only outside edit mode. The ignore flag clears the
 * color name; otherwise ez_background_color replaces the default, and the color is applied at
 * once. setPscState passes a state to the lazily created helper and refreshes drawable state,
 * which leads back into onCreateDrawableState, where the helper's states are merged in.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.Colors.ColorsListener;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class EZRelativeLayout extends RelativeLayout implements ColorsListener {

	
	// Attributes
	private String mBackgroundColorName = "background-color";
	
	// Psc state utils
	private CustomStateUtils mStateUtils;
	
	
	
	
	/*
	 * Constructors
	 */
	public EZRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public EZRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);
	}
	
	private void initFromAttributes(Context context, AttributeSet attrs) {
		
		if (!isInEditMode()) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ez);
			
			boolean ignore_background_color = false;
			if (array.hasValue(R.styleable.ez_ignore_background_color)) {
				ignore_background_color = array.getBoolean(R.styleable.ez_ignore_background_color, false);
			}
			
			if (ignore_background_color) {
				mBackgroundColorName = null;
			}
			else if (array.hasValue(R.styleable.ez_background_color)) {
				mBackgroundColorName = array.getString(R.styleable.ez_background_color);
			}
			
			array.recycle();
			
			onColorsLoaded();
		}
	}
	
	
	
	@Override
	public void onColorsLoaded() {
		if (mBackgroundColorName != null) {
			// A null result leaves the current background as it is.
			Integer bgColor = Colors.getColor(getContext(), this, mBackgroundColorName);
			if (bgColor != null) {
				setBackgroundColor(bgColor);
			}
		}
	}
	
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Extra slots are reserved for the custom states that mergeDrawableStates() fills.
		int[] states = super.onCreateDrawableState(extraSpace + getStateUtils().getStatesNumber());
		
		// The helper's merged states are boxed Integers, unboxed here into the int array that
		// mergeDrawableStates needs.
		ArrayList<Integer> newStatesArray = getStateUtils().mergeStates(states);
		mergeDrawableStates(states, ArrayUtils.toPrimitive(newStatesArray.toArray(new Integer[newStatesArray.size()])));
		return states;
	}
	
	
	/**
	 * State handling
	 */
	public CustomStateUtils getStateUtils() {
		// Created on first use; later calls return the same instance.
		if (mStateUtils == null) {
			mStateUtils = new CustomStateUtils();
		}
		return mStateUtils;
	}
	
	public void setPscState(Integer pscState) {
		getStateUtils().setPscState(pscState);
		
		// Makes Android rebuild the drawable state through onCreateDrawableState, so the new state
		// takes effect.
		refreshDrawableState();
	}
	
}
