/*
 * Radio button whose button drawable tint, text color and typeface come from layout attributes and
 * named colors resolved through Colors. initFromAttributes reads the android button drawable and
 * the ez attribute set. It then applies the parameters at once in edit mode, and again later
 * through a posted runnable. setCustomParams runs again on measure, draw and drawable state
 * change, so the tint follows the checked state. Setters store the new value and reapply
 * immediately.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.Colors.ColorsListener;

public class EZRadioButton extends RadioButton implements ColorsListener {

	/**
	 * Kept so the color filter can be applied to the same drawable later; null when no button
	 * attribute is set, and then no tint is applied.
	 */
	private Drawable mButtonDrawable;

	/**
	 * Last font applied, so the typeface is not looked up again on every measure and draw.
	 */
	private String mPreviousFontName;

	
	/*
	 * Attributes
	 */
	private String mDrawableColorName;
	private Integer mDrawableColorValue;
	private String mDrawableCheckedColorName;
	private Integer mDrawableCheckedColorValue;
	/**
	 * Default color name, kept unless text_color replaces it; null turns text coloring off.
	 */
	private String mTextColorName = "text-color";
	private String mFontName = "light";
	
	

	/*
	 * Constructors
	 */
	public EZRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initFromAttributes(context, attrs);	}

	public EZRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		

		initFromAttributes(context, attrs);	}
	
	
	private void initFromAttributes(Context context, AttributeSet attrs) {
		
		// Button drawable
		int[] attrsArray = new int[] { 
		        android.R.attr.button,  
		};
		// Single-entry attribute array, so index 0 refers to the button attribute.
		TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
		if (array.hasValue(0)) {
		    mButtonDrawable = array.getDrawable(0);
		    setButtonDrawable(mButtonDrawable);
		}
		// Recycled before the second TypedArray is obtained into the same variable.
		array.recycle();
		
		
		// Attributes
		array = context.obtainStyledAttributes(attrs, R.styleable.ez);
		boolean ignore_text_color = false;
		
		if (array.hasValue(R.styleable.ez_ignore_text_color)) {
			ignore_text_color = array.getBoolean(R.styleable.ez_ignore_text_color, false);
		}
		
		// An explicit color value wins over a color name: when both are set only the value is read
		// and the name stays null.
		if (array.hasValue(R.styleable.ez_drawable_color_value)) {
			mDrawableColorValue = array.getColor(R.styleable.ez_drawable_color_value, 0);
		}
		else if (array.hasValue(R.styleable.ez_drawable_color)) {
			mDrawableColorName = array.getString(R.styleable.ez_drawable_color);
		}
		
		if (array.hasValue(R.styleable.ez_drawable_checked_color_value)) {
			mDrawableCheckedColorValue = array.getColor(R.styleable.ez_drawable_checked_color_value, 0);
		}
		else if (array.hasValue(R.styleable.ez_drawable_checked_color)) {
			mDrawableCheckedColorName = array.getString(R.styleable.ez_drawable_checked_color);
		}

		if (array.hasValue(R.styleable.ez_font)) {
			mFontName = array.getString(R.styleable.ez_font);
		}
		
		// The ignore flag wins over text_color and clears the default name too.
		if (ignore_text_color) {
			mTextColorName = null;
		}
		else if (array.hasValue(R.styleable.ez_text_color)) {
			mTextColorName = array.getString(R.styleable.ez_text_color);
		}
		
		array.recycle();
		
		
		
		// In edit mode the parameters are applied at once; the posted runnable applies them again
		// from the message queue.
		if (isInEditMode()) {
			onColorsLoaded();
		}
		
		post(new Runnable() {
			
			@Override
			public void run() {
				onColorsLoaded();
			}
		});
	}
	

	@Override
	public void onColorsLoaded() {
		setCustomParams();
		invalidate();
	}

	
	/**
	 * Getters/Setters
	 */
	public String getDrawableColorName() {
		return mDrawableColorName;
	}

	public void setDrawableColorName(String drawableColorName) {
		this.mDrawableColorName = drawableColorName;
		onColorsLoaded();
	}


	public Integer getDrawableColorValue() {
		return mDrawableColorValue;
	}

	public void setDrawableColorValue(Integer drawableColorValue) {
		this.mDrawableColorValue = drawableColorValue;
		onColorsLoaded();
	}
	
	/**
	 * Picks the checked or unchecked pair from the current state, with the value before the name.
	 * Example: checked, with only a checked color name set, resolves that name through Colors. It
	 * returns null when neither is set for that state, and the drawable keeps its previous filter.
	 */
	private Integer getDrawableColor() {
		Integer color = null;
		
		if (isChecked()) {
			if (mDrawableCheckedColorValue != null) {
				color = mDrawableCheckedColorValue;
			}
			else if (mDrawableCheckedColorName != null) {
				color = Colors.getColor(getContext(), this, mDrawableCheckedColorName);
			}
		}
		else {
			if (mDrawableColorValue != null) {
				color = mDrawableColorValue;
			}
			else if (mDrawableColorName != null) {
				color = Colors.getColor(getContext(), this, mDrawableColorName);
			}
		}
		
		return color;
	}
	

	public String getTextColorName() {
		return mTextColorName;
	}

	public void setTextColorName(String textColorName) {
		mTextColorName = textColorName;
		onColorsLoaded();
	}

	
	public String getFontName() {
		return mFontName;
	}

	public void setFontName(String fontName) {
		mFontName = fontName;
		onColorsLoaded();
	}
	
	
	
	/**
	 * Set custom parameters
	 */
	private void setCustomParams() {
		
		// Drawable color
		if (mButtonDrawable != null) {
			Integer color = getDrawableColor();
			if (color != null) {
				// MULTIPLY scales each drawable pixel by the color, so white parts take the color
				// and black parts stay black.
				mButtonDrawable.setColorFilter(color, Mode.MULTIPLY);
			}
		}
		
		// Text color
		if (mTextColorName != null) {
			Integer textColor = Colors.getColor(getContext(), this, mTextColorName);
			if (textColor != null) {
				setTextColor(textColor);
			}
		}
		
		// Font
		if (!isInEditMode() && mFontName != null && !mFontName.equals(mPreviousFontName)) {
			Typeface font = Fonts.getFont(getContext(), mFontName);
			if (font != null) {
				setTypeface(font);
			}
			
			mPreviousFontName = mFontName;
		}
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The typeface is applied before super.onMeasure so text is measured with the chosen font.
		if (!isInEditMode()) {
			setCustomParams();
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			setCustomParams();
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void drawableStateChanged() {
		// Runs after the checked state changes, so the tint switches between the checked and
		// unchecked color.
		super.drawableStateChanged();
		setCustomParams();
	}
	
}
