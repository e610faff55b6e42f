/*
 * Text view that looks up named colours and a font through the Colors and Fonts helpers and
 * applies them again whenever it may be redrawn. The constructors read the platform textColor and
 * the ez attribute set into the name and value fields below. setCustomParams turns those fields
 * into a background colour, a MULTIPLY tint on the background drawable, a text colour and a
 * typeface. It runs from onColorsLoaded, from every setter, and from onMeasure, onDraw and
 * drawableStateChanged, so the state setters take effect through refreshDrawableState. Custom
 * drawable states live in a CustomStateUtils, which may belong to an EZLinearLayout or
 * EZRelativeLayout parent.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Loads and sets background color, text color, drawable color, font and selected state for the
 * textview if they are specified from XML.
 */
public class EZTextView extends TextView implements Colors.ColorsListener {
    // Custom states ( ex : backgroundColorName, textColorName or drawableColorName get
    // modified according to state )
    private String mTextColorName = "text-color";
    /**
     * Colour name for the background drawable's tint, looked up through Colors; it is read only
     * when mDrawableColorValue is null.
     */
    private String mDrawableColorName;
    /**
     * Literal tint colour from XML that takes priority over mDrawableColorName; initFromAttributes
     * sets at most one of the two.
     */
    private Integer mDrawableColorValue;
    private String mBackgroundColorName;
    /**
     * Platform textColor from XML, applied only when neither this view nor its state utils give a
     * text colour name.
     */
    private Integer mTextColorValue;
    private String mFontName = Fonts.FONTNAME_LIGHT;
    /**
     * Font name last handled by setCustomParams, so the font is looked up once per change of
     * mFontName rather than on every measure and draw.
     */
    private String mPreviousFontName;
    private boolean mUnderlineText = false;

    /**
     * Created lazily by getStateUtils; it is bypassed while the view shares an EZ parent's state
     * utils.
     */
    private CustomStateUtils mStateUtils;

    public EZTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public EZTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(final Context context, final AttributeSet attrs) {
        // The platform textColor is read from its own TypedArray, which is recycled before the
        // second obtainStyledAttributes call reuses the variable.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor });
        if (a.hasValue(0)) {
            mTextColorValue = a.getColor(0, Color.TRANSPARENT);
        }
        a.recycle();
        a = context.obtainStyledAttributes(attrs, R.styleable.ez);
        boolean ignore_text_color = false;
        // The boolean at index 6 is read first because at the end it decides whether index 4 is
        // used or mTextColorName is set to null.
        if (a.hasValue(6)) {
            ignore_text_color = a.getBoolean(6, false);
        }

        if (a.hasValue(0)) {
            mBackgroundColorName = a.getString(0);
        }
        // A literal colour at index 2 rules out the name at index 1, so only one drawable colour
        // source is stored.
        if (a.hasValue(2)) {
            mDrawableColorValue = a.getColor(2, Color.TRANSPARENT);
        } else if (a.hasValue(1)) {
            mDrawableColorName = a.getString(1);
        }

        if (a.hasValue(3)) {
            mFontName = a.getString(3);
        }

        if (a.hasValue(14)) {
            mUnderlineText = a.getBoolean(14, false);
            // Underlines the text the view holds at inflation time by wrapping it in a u tag; text
            // set later through setText is not wrapped by this flag.
            if (mUnderlineText) {
                final String text = getText().toString();
                setText(Html.fromHtml("<u>" + text + "</u>"));
            }
        }

        if (a.hasValue(15)) {
            getStateUtils().setSelectedColorName(a.getString(15));
        }

        // A null mTextColorName makes setCustomParams fall back to mTextColorValue, unless the
        // state utils supply a text colour name.
        if (ignore_text_color) {
            mTextColorName = null;
        } else if (a.hasValue(4)) {
            mTextColorName = a.getString(4);
        }

        a.recycle();

        // In the layout editor the colours are applied at once, because onMeasure and onDraw skip
        // setCustomParams there; at runtime a posted call applies them after construction.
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

    public String getBackgroundColorName() {
        return mBackgroundColorName;
    }

    public void setBackgroundColorName(final String backgroundColorName) {
        mBackgroundColorName = backgroundColorName;
        onColorsLoaded();
    }

    public String getDrawableColorName() {
        return mDrawableColorName;
    }

    public void setDrawableColorName(final String drawableColorName) {
        mDrawableColorName = drawableColorName;
        onColorsLoaded();
    }

    public Integer getDrawableColorValue() {
        return mDrawableColorValue;
    }

    public void setDrawableColorValue(final Integer drawableColorValue) {
        mDrawableColorValue = drawableColorValue;
        onColorsLoaded();
    }

    /**
     * Takes the literal value first, then the Colors lookup of the name, and otherwise null, which
     * makes setCustomParams clear the background's colour filter.
     */
    private Integer getDrawableColor() {
        final Integer drawableColor;
        if (mDrawableColorValue != null) {
            drawableColor = mDrawableColorValue;
        } else if (mDrawableColorName != null) {
            drawableColor = Colors.getColor(getContext(), this, mDrawableColorName);
        } else {
            drawableColor = null;
        }
        return drawableColor;
    }

    public String getTextColorName() {
        return mTextColorName;
    }

    public void setTextColorName(final String textColorName) {
        mTextColorName = textColorName;
        onColorsLoaded();
    }

    public String getFontName() {
        return mFontName;
    }

    public void setFontName(final String fontName) {
        mFontName = fontName;
        onColorsLoaded();
    }

    /**
     * Steps run in order: background colour, background tint, text colour, font. Each step changes
     * the view only when its lookup is non-null, so a missing colour keeps the previous one; the
     * tint is the exception and is cleared instead.
     */
    private void setCustomParams() {
        // Background Color
        final Integer backgroundColor = Colors.getColor(getContext(), this, mBackgroundColorName);
        if (backgroundColor != null) {
            setBackgroundColor(backgroundColor);
        }

        // A background colour name from the state utils beats the view's own drawable colour.
        // MULTIPLY scales each drawable pixel by the tint, so a white pixel takes on the tint
        // exactly.
        if (getBackground() != null) {
            Integer drawableColor = Colors.getColor(
                    getContext(),
                    this,
                    getStateUtils().getBackgroundColorName(getContext())
            );
            if (drawableColor == null) {
                // Drawable Color
                drawableColor = getDrawableColor();
            }
            if (drawableColor != null) {
                getBackground().setColorFilter(drawableColor, PorterDuff.Mode.MULTIPLY);
            } else {
                getBackground().clearColorFilter();
            }
        }

        // Text Color
        if (mTextColorName == null && getStateUtils().getTextColorName(getContext()) == null) {
            if (mTextColorValue != null) {
                setTextColor(mTextColorValue);
            }
        } else {
            final String s = getStateUtils().getTextColorName(getContext()) != null
                             ? getStateUtils().getTextColorName(getContext())
                             : mTextColorName;
            final Integer textColor = Colors.getColor(getContext(), this, s);
            if (textColor != null) {
                setTextColor(getStateUtils().getTextColor(getContext(), textColor));
            }
        }
        // Font
        if (!isInEditMode() && mFontName != null && !mFontName.equals(mPreviousFontName)) {
            final Typeface font = Fonts.getFont(getContext(), mFontName);
            if (font != null) {
                setTypeface(font);
            }
            mPreviousFontName = mFontName;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (!isInEditMode()) {
            setCustomParams();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Applied again before each runtime draw so the painted colours match the current custom
        // state.
        if (!isInEditMode()) {
            setCustomParams();
        }
        super.onDraw(canvas);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        final int[] states;
        if (isInEditMode()) {
            states = super.onCreateDrawableState(extraSpace);
        } else {
            states = super.onCreateDrawableState(extraSpace + getStateUtils().getStatesNumber());

            final ArrayList<Integer> newStatesArray = getStateUtils().mergeStates(states);

            final int[]
                newStates =
                ArrayUtils.toPrimitive(newStatesArray.toArray(new Integer[newStatesArray.size()]));
            mergeDrawableStates(states, newStates);
        }
        return states;
    }

    @Override
    protected void drawableStateChanged() {
        // Runs after refreshDrawableState, so each state setter ends with the colours recomputed
        // for the new state.
        super.drawableStateChanged();
        setCustomParams();

    }

    public CustomStateUtils getStateUtils() {
        // With duplicateParentState on, the parent's utils are returned, so the state setters
        // below change the parent's flags. The two casts are tried in turn; if both fail, a
        // warning is logged and the view falls back to its own instance.
        if (isDuplicateParentStateEnabled() && getParent() != null) {
            try {
                final EZLinearLayout
                    parentLinear =
                    (EZLinearLayout)
                        getParent();
                return parentLinear.getStateUtils();
            } catch (final ClassCastException e) {
                try {
                    final EZRelativeLayout
                        parentRelative =
                        (EZRelativeLayout) getParent();
                    return parentRelative.getStateUtils();
                } catch (final ClassCastException e1) {
                    Log.w(
                        EZTextView.class.getSimpleName(),
                        "Has DuplicateParentState but parent does not have a CustomStateUtils"
                    );
                }
            }
        }
        if (mStateUtils == null) {
            mStateUtils = new CustomStateUtils();
        }
        return mStateUtils;

    }

    /**
     * Writes into whichever utils getStateUtils returns, then refreshDrawableState rebuilds the
     * state array and triggers drawableStateChanged.
     */
    public void setKissed(final boolean kissed) {
        getStateUtils().setKissed(kissed);

        refreshDrawableState();
    }

    public void setPscState(final Integer attrId) {
        getStateUtils().setPscState(attrId);

        refreshDrawableState();
    }

    public void setSelectedState(final boolean selected) {
        getStateUtils().setSelected(selected);
        refreshDrawableState();
    }

    /**
     * Stores the colour name used for the selected state, then refreshes the drawable state so the
     * new name is applied.
     */
    public void setSelectedColorName(final String selectedColorName) {
        getStateUtils().setSelectedColorName(selectedColorName);
        refreshDrawableState();
    }
}
