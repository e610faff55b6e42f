/*
 * An EditText whose background color, text color and font come from names resolved through Colors
 * and Fonts. Names are read from layout attributes in the constructor, outside layout preview, and
 * onColorsLoaded applies them from a posted task and whenever colors reload.
 * onCreateInputConnection lets the send, done, search and go actions keep their key even in
 * multi-line fields.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.gallavia.platform.R;

public class EZEditText extends EditText implements Colors.ColorsListener
{
	public EZEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// In layout preview no attributes are read and nothing is posted, so the view keeps its
		// defaults.
		if (!isInEditMode())
			initFromAttributes(context, attrs);
	}

	public EZEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		if (!isInEditMode())
			initFromAttributes(context, attrs);
	}

	// Attributes

	private String mBackgroundColorName;
	/**
	 * Text and font start with default names; the background name has none.
	 */
	private String mTextColorName = "text-color";
	private String mFontName = "light";

	private void initFromAttributes(Context context, AttributeSet attrs)
	{
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ez);

		// Index 0 names the background color, index 3 the font and index 4 the text color.
		if (attributes.hasValue(0))
			mBackgroundColorName = attributes.getString(0);

		if (attributes.hasValue(3))
			mFontName = attributes.getString(3);

		if (attributes.hasValue(4))
			mTextColorName = attributes.getString(4);

        attributes.recycle();

		// Colors are applied only once the posted task runs, not inside the constructor.
		post(new Runnable() {
			@Override
			public void run() {
				onColorsLoaded();
			}
		});
	}

	@Override
	public void onColorsLoaded()
	{
		Integer backgroundColor = Colors.getColor(getContext(), this, mBackgroundColorName);
		// A name that resolves to null leaves the current color untouched.
		if (backgroundColor != null)
			setBackgroundColor(backgroundColor);

		Integer textColor = Colors.getColor(getContext(), this, mTextColorName);
		if (textColor != null)
		{
			setTextColor(textColor);

			// The hint uses the text color at alpha 128, about half opacity.
			Integer hintColor = Colors.forceAlphaToColor(textColor, 128);
			setHintTextColor(hintColor);
		}

		if (mFontName != null)
		{
			Typeface font = Fonts.getFont(getContext(), mFontName);
			if (font != null)
				this.setTypeface(font);
		}

		invalidate();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		InputConnection ic = super.onCreateInputConnection(outAttrs);

		// The mask isolates the action id from the flags: DONE combined with the no-enter-action
		// flag masks down to IME_ACTION_DONE.
		int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
		boolean shouldBlankImeOptionsMask = ( ( imeActions == EditorInfo.IME_ACTION_SEND      ) ||
											  ( imeActions == EditorInfo.IME_ACTION_DONE      ) ||
											  ( imeActions == EditorInfo.IME_ACTION_SEARCH    ) ||
											  ( imeActions == EditorInfo.IME_ACTION_GO        ) );

		if (shouldBlankImeOptionsMask)
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

		return ic;
	}
}
