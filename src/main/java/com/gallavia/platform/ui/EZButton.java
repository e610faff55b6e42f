/*
 * A Button that colors its background drawable and text from either fixed colors or color names
 * looked up through Colors, and darkens both while it is pressed. Layout attributes are read once
 * in the constructor. onColorsLoaded then applies the colors and the font at once, and again from
 * a posted task. Each setter for a name, the font or the enabled state calls onColorsLoaded again.
 * Colors fade when the view is disabled or faded colors are forced, and mPreviousDrawableColor
 * holds the last tint so the background filter is reapplied only when the tint changes.
 */
package com.gallavia.platform.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.gallavia.platform.R;

public class EZButton extends Button implements Colors.ColorsListener
{
	public EZButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initFromAttributes(context, attrs);
	}

	public EZButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initFromAttributes(context, attrs);
	}

	/**
	 * Calls the base handler first so clicks and button state still work, then recolors from the
	 * currently resolved colors and returns the base result unchanged.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean value = super.onTouchEvent(event);
		// Disabled buttons keep their faded colors and get no pressed shade.
		if (!isEnabled())
			return value;

		Integer backgroundColor = getBackgroundColor();
		Integer textColor = getTextColor();

		// Without a background color nothing is recolored, even when a text color resolves.
		if (backgroundColor == null)
			return value;

		switch (event.getActionMasked())
		{
			// DOWN and MOVE both apply the darkened shade, so it holds while the finger moves; UP,
			// CANCEL and every other action restore the base colors.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			{
				colorBackground(pressedColor(backgroundColor));
				if (textColor != null)
				{
					setTextColor(pressedColor(textColor));
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			default:
			{
				colorBackground(backgroundColor);
				if (textColor != null)
				{
					setTextColor(textColor);
				}
				break;
			}
		}

		return value;
	}

	@SuppressWarnings("deprecation")
	private void colorBackground(int color)
	{
		// Multiply scales each channel of the drawable by the color, so white areas take the color
		// exactly and darker areas stay darker.
		Drawable drawable = getBackground();
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Keeps hue and saturation and scales brightness to 75%: opaque red 0xFFFF0000 has value 1.0,
	 * which becomes 0.75, giving about 0xFFBF0000. HSVToColor without an alpha argument returns an
	 * opaque color.
	 */
	private int pressedColor(int color)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		hsv[2] *= 0.75f; // value
		return Color.HSVToColor(hsv);
	}

	/**
	 * Halves alpha with integer division: 255 becomes 255 - 127 = 128, while 1 stays 1 because
	 * 50/100 of it rounds down to 0.
	 */
	private int disabledColor(int color)
	{
        return Colors.forceAlphaToColor(color, Color.alpha(color) - ((Color.alpha(color) * 50) / 100));
	}

	// Attributes

	private String mDrawableColorName = "button-form-background-color";
	/**
	 * A fixed color from the attributes; when it is non-null it wins over mDrawableColorName, and
	 * mTextColorValue does the same for the text.
	 */
	private Integer mDrawableColorValue;
	private String mTextColorName = "button-form-color";
	private Integer mTextColorValue;
	private String mFontName = "light";
    /**
     * Forces faded colors even while the view is enabled; it is set through setDisabledColors.
     */
    private boolean mIsDisableColors = false;

	@SuppressWarnings("deprecation")
	private void initFromAttributes(Context context, AttributeSet attrs)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ez);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			setAllCaps(false);
		}

		// Index 2 holds a literal color and index 1 a color name; the literal wins, and when
		// neither is set the default name stays. Indexes 5 and 4 work the same way for the text.
		if (attributes.hasValue(2))
			mDrawableColorValue = attributes.getColor(2, 0x00000000);
		else if (attributes.hasValue(1))
			mDrawableColorName = attributes.getString(1);

		if (attributes.hasValue(5))
			mTextColorValue = attributes.getColor(5, 0x00000000);
		else if (attributes.hasValue(4))
			mTextColorName = attributes.getString(4);

		if (attributes.hasValue(3))
			mFontName = attributes.getString(3);

        attributes.recycle();

		// Applied at once so the first draw is colored, and again from the UI thread's queue so it
		// also runs after construction has returned.
		onColorsLoaded();

		post(new Runnable() {
			@Override
			public void run() {
				onColorsLoaded();
			}
		});
	}

    /**
     * Resolves in order: the fixed value, then the name through Colors, which may give null. A
     * resolved color is faded when the view is disabled or mIsDisableColors is set.
     */
    private Integer getBackgroundColor() {
        Integer value = null;
        if (mDrawableColorValue != null)
            value = mDrawableColorValue;
        else if (mDrawableColorName != null)
            value = Colors.getColor(getContext(), this, mDrawableColorName);

        if (value != null && (!isEnabled() || mIsDisableColors) ) {
            value = disabledColor(value);
        }

        return value;
    }

    private Integer getTextColor() {
        Integer value = null;
        if (mTextColorValue != null)
            value = mTextColorValue;
        else if (mTextColorName != null)
            value = Colors.getColor(getContext(), this, mTextColorName);

        if (value != null && (!isEnabled() || mIsDisableColors) ) {
            value = disabledColor(value);
        }

        return value;
    }

	public String getDrawableColorName()
	{
		return mDrawableColorName;
	}

	public void setDrawableColorName(String backgroundColorName)
	{
		mDrawableColorName = backgroundColorName;
		onColorsLoaded();
	}

	public String getTextColorName()
	{
		return mTextColorName;
	}

	public void setTextColorName(String textColorName)
	{
		mTextColorName = textColorName;
		onColorsLoaded();
	}

	public String getFontName()
	{
		return mFontName;
	}

	public void setFontName(String fontName)
	{
		mFontName = fontName;
		onColorsLoaded();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		onColorsLoaded();
	}

    /**
     * The flag is inverted: passing false forces the faded look, and true restores normal colors.
     */
    public void setDisabledColors(boolean enabled)
    {
        mIsDisableColors = !enabled;
        onColorsLoaded();
    }

    /**
     * The last color given to the background filter; null means no filter has been applied to the
     * current drawable.
     */
    private Integer mPreviousDrawableColor;

	@Override
	public void onColorsLoaded()
	{
        Integer backgroundColor = getBackgroundColor();
        Integer textColor = getTextColor();

        // Reapplies the filter only when the resolved color differs from the last one applied.
        if (backgroundColor != null && (mPreviousDrawableColor == null || !backgroundColor.equals(mPreviousDrawableColor)) )
        {
            colorBackground(backgroundColor);
            mPreviousDrawableColor = backgroundColor;
        }

		if (textColor != null)
			setTextColor(textColor);

        // Fonts are skipped in layout preview, and a font that cannot be found leaves the current
        // typeface.
        if (!isInEditMode() && mFontName != null)
		{
			Typeface font = Fonts.getFont(getContext(), mFontName);
			if (font != null)
				this.setTypeface(font);
		}

		invalidate();
	}

	@Override
	public void setBackgroundResource(int resid)
	{
		super.setBackgroundResource(resid);
		// A new drawable carries no filter, so the cache is cleared to force the tint onto it.
		mPreviousDrawableColor = null;
		onColorsLoaded();
	}
}
