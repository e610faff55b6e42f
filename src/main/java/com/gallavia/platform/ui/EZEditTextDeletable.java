/*
 * A layout that wraps an EZEditText with a delete button. Both are inflated on first attach and
 * the field is found afterwards by its tag. Hint and IME options read in the constructor are
 * applied to the inner field at that point. Before attach getEditText returns null, so setHint,
 * getText and the input-type setters need the view attached. The editor action listener reports
 * send and can hide the keyboard on next; the delete button clears the field, refocuses it, shows
 * the keyboard and reports the clear.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavia.platform.R;

public class EZEditTextDeletable extends EZLinearLayout
{
	public EZEditTextDeletable(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initFromAndroidAttributes(context, attrs);
	}

	private EZEditTextDeletableListener mListener;
	public void setListener(EZEditTextDeletableListener listener)
	{
		mListener = listener;
	}

	public void setHint(int resId)
	{
		this.getEditText().setHint(resId);
	}

	public String getText()
	{
		return this.getEditText().getText().toString();
	}

	public void setInputTypeEmail()
	{
		this.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	public void setInputTypePassword()
	{
		this.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	// Override

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The field is found by its tag, so a reattach finds it and skips a second inflation.
		if (getEditText() != null)
			return;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without attaching so the root is added here as a single child.
		View view = inflater.inflate(R.layout.edittext_deletable_item, this, false);
		addView(view);

		EZEditText editText = getEditText();

		// Options captured from attributes in the constructor are applied only now, once the inner
		// field exists.
		if (mIme != null)
			editText.setImeOptions(mIme);

		if (mHint != null)
			editText.setHint(mHint);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Send is reported with the current text but not consumed, so the default action
				// still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND && mListener != null)
					mListener.onNextPressed(editText.getText().toString());

				// Next is consumed only after setCloseKeyboardOnNext(true); the keyboard then
				// hides and the default next handling is skipped.
				if (actionId == EditorInfo.IME_ACTION_NEXT && mCloseKeyboardOnNext)
				{
					hideKeyboard(v);
					return true;
				}

				return false;
			}
		});

		View deleteButton = view.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				EZEditText editText = getEditText();
				// Clears the field, refocuses it and reopens the keyboard so typing can resume at
				// once, then notifies the listener.
				editText.setText("");
				editText.requestFocus();

				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

				if (mListener != null)
					mListener.onClearPressed();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	// Attributes

	private Integer mIme;
	private boolean mCloseKeyboardOnNext;
	private String mHint;

	public void setCloseKeyboardOnNext(boolean value) {
		mCloseKeyboardOnNext = value;
	}

	public EZEditText getEditText() {
		// Returns null until the item layout is added at attach.
		return (EZEditText)findViewWithTag("editView");
	}

	private void initFromAndroidAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
				android.R.attr.hint,
				android.R.attr.imeOptions,
		});

		// Null when no hint attribute is given.
		mHint = a.getString(0);

		// Sentinel default to detect whether imeOptions was set
		int temp = a.getInt(1, 0xdeadc0de);
		if (temp != 0xdeadc0de)
			mIme = temp;

		a.recycle();
	}

	private void hideKeyboard(View v)
	{
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public interface EZEditTextDeletableListener
	{
		public void onNextPressed(String text);
		public void onClearPressed();
	}

	/**
	 * The listener goes to the inner field rather than this layout, and is dropped if called
	 * before attach.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
		EditText ed = getEditText();
		if (ed != null)	{
			ed.setOnFocusChangeListener(onFocusChangeListener);
		}
	}
}
