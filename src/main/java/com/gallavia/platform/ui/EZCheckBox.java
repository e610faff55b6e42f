/*
 * A horizontal layout that acts as a checkbox. It inflates an item holding an icon text view and a
 * label, and redraws both from mChecked, mTextXML and two color names. The item is inflated on
 * first attach, and until then drawCheckBox returns early, so setChecked and setText only store
 * values. A click anywhere on the layout flips the state, redraws and reports the new state to the
 * listener. A colors reload also triggers a redraw.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.gallavia.platform.R;

public class EZCheckBox extends EZLinearLayout implements Colors.ColorsListener
{
	private static final String TAG = "EZCheckBox";

	public EZCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setOrientation(HORIZONTAL);
		initFromAndroidAttributes(context, attrs);
	}

	private EZCheckBoxListener mListener;
	public void setListener(EZCheckBoxListener listener)
	{
		mListener = listener;
	}

	// Override

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated once without attaching, then added explicitly as a child of this layout.
		if (findViewById(R.id.buttonCheckView) == null)
			addView(inflater.inflate(R.layout.ezcheckbox_item, this, false));

		EZTextView buttonCheckView = (EZTextView) findViewById(R.id.buttonCheckView);
		// The icon takes mCheckBoxColorName as its text color only here, at attach, so that name
		// must be set beforehand.
		buttonCheckView.setTextColorName(mCheckBoxColorName);

		drawCheckBox();
	}

	// Attributes

	private String mSelectedColorName = "button-good-background-color";
	private String mCheckBoxColorName = "button-good-color";
	private String mTextXML;
	private boolean mChecked;

	/**
	 * The label comes from android:text, and ez indexes 8 and 9 replace the default selected and
	 * check-mark color names.
	 */
	private void initFromAndroidAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
				android.R.attr.text,
				android.R.attr.textColor,
		});

		mTextXML = a.getString(0);

		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.ez);

		if (a.hasValue(8))
			mSelectedColorName = a.getString(8);

		if (a.hasValue(9))
			mCheckBoxColorName = a.getString(9);

		a.recycle();
	}

	public void setChecked(boolean checked)
	{
		mChecked = checked;

		drawCheckBox();
	}

	public void setText(int resId)
	{
		mTextXML = getContext().getString(resId);

		drawCheckBox();
	}

	public void setText(String text)
	{
		mTextXML = text;

		drawCheckBox();
	}

	public boolean isChecked()
	{
		return mChecked;
	}

	private void drawCheckBox()
	{
		EZTextView buttonCheckView = (EZTextView) findViewById(R.id.buttonCheckView);
		// Before the item is inflated at attach there is nothing to draw; state set earlier shows
		// up when the view attaches.
		if (buttonCheckView == null)
			return;

		buttonCheckView.invalidate();

		EZTextView textView = (EZTextView) findViewById(R.id.textView);
		// A null or empty label hides the label view entirely.
		if (mTextXML != null && !mTextXML.isEmpty())
		{
			textView.setText(mTextXML);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}

		// Layout previews always show the checked look.
		if (mChecked || isInEditMode())
		{
			buttonCheckView.setText(R.string.icon_check);
			buttonCheckView.setBackgroundResource(R.drawable.checkbox_filled_background);
		}
		else
		{
			buttonCheckView.setText(" ");
			buttonCheckView.setBackgroundResource(R.drawable.checkbox_empty_background);
		}

		// If the name resolves to null, the icon keeps the drawable color it already had.
		Integer drawableColor = Colors.getColor(getContext(), this, mSelectedColorName);
		if (drawableColor != null)
		{
			buttonCheckView.setDrawableColorValue(drawableColor);
		}

		// The click listener sits on the whole layout and is replaced on each redraw; it flips the
		// state, redraws, then notifies.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mChecked = !mChecked;
				drawCheckBox();

				if (mListener != null)
					mListener.onCheckChanged(mChecked);
			}
		});
	}

	@Override
	public void onColorsLoaded()
	{
		super.onColorsLoaded();

		drawCheckBox();
	}

	public interface EZCheckBoxListener
	{
		public void onCheckChanged(boolean checked);
	}
}
