/*
 * An auto-complete field styled from the shared Colors and Fonts: the constructors read color and
 * font names from XML attributes, and the colors are applied on a posted runnable and again
 * whenever Colors reports loaded colors to this view as a listener. Nothing is read or applied in
 * the layout editor.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.gallavia.platform.R;

public class EZAutoCompleteTextView extends AutoCompleteTextView implements Colors.ColorsListener {

    private String mBackgroundColorName;
    private String mTextColorName = "text-color";
    private String mHintColorName;
    private String mFontName = "light";

    public EZAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initFromAttributes(context, attrs);
        }
    }

    public EZAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initFromAttributes(context, attrs);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Indices in R.styleable.ez: background color, font, text color, hint color
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ez);
        if (array.hasValue(0)) {
            mBackgroundColorName = array.getString(0);
        }
        if (array.hasValue(3)) {
            mFontName = array.getString(3);
        }
        if (array.hasValue(4)) {
            mTextColorName = array.getString(4);
        }
        if (array.hasValue(13)) {
            mHintColorName = array.getString(13);
        }
        array.recycle();
        // Posting defers the first styling until after construction, through the view's message
        // queue.
        post(new Runnable() {
            @Override
            public void run() {
                EZAutoCompleteTextView.this.onColorsLoaded();
            }
        });
    }

    @Override
    public void onColorsLoaded() {
        // Passing this as listener registers the view with Colors while a server request runs; a
        // null name gives null and leaves the property untouched.
        Integer bgColor = Colors.getColor(getContext(), this, mBackgroundColorName);
        if (bgColor != null) {
            setBackgroundColor(bgColor);
        }
        Integer textColor = Colors.getColor(getContext(), this, mTextColorName);
        if (textColor != null) {
            setTextColor(textColor);
            if (mHintColorName == null) {
                // Without a hint color name the hint is the text color at alpha 128, so 0xFF464C55
                // becomes 0x80464C55.
                setHintTextColor(Colors.forceAlphaToColor(textColor, 128));
            }
        }
        Integer hintColor = Colors.getColor(getContext(), this, mHintColorName);
        if (hintColor != null) {
            setHintTextColor(hintColor);
        }
        if (mFontName != null) {
            // Typeface lookup goes through Fonts by name; a null result keeps the current
            // typeface.
            Typeface font = Fonts.getFont(getContext(), mFontName);
            if (font != null){
                setTypeface(font);
            }
        }
        invalidate();
    }
}
