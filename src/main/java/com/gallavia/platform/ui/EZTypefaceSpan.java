package com.gallavia.platform.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span drawing its text with a given Typeface, such as the fonts loaded from the assets by Fonts.
 * TypefaceSpan alone only takes a family name.
 */
public class EZTypefaceSpan extends TypefaceSpan
{
    private final Typeface mTypeface;

    /**
     * @param family   font family name, kept for TypefaceSpan (the typeface is what is applied)
     * @param typeface typeface to apply; null keeps the paint's typeface
     */
    public EZTypefaceSpan(String family, Typeface typeface)
    {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        applyTypeface(paint);
    }

    /**
     * Applies the typeface while keeping the style of the paint's current typeface: a style the
     * new typeface cannot render (bold, italic) is faked.
     */
    private void applyTypeface(Paint paint)
    {
        if (mTypeface == null)
        {
            return;
        }

        Typeface old = paint.getTypeface();
        int oldStyle = (old != null) ? old.getStyle() : 0;

        int fake = oldStyle & ~mTypeface.getStyle();
        if ((fake & Typeface.BOLD) != 0)
        {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0)
        {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(mTypeface);
    }
}
