package com.gallavia.platform.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaValue;

import java.util.ArrayList;

/**
 * Read-only row showing the criteria's spannable title followed by its selected values as text.
 */
public class FormTextView extends LinearLayout {
    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Part of the form whose aim is to display the selected criteria in an EZTextView
     * This can be used for a more discreet display of one's search preferences
     * @param criteria The criteria to display
     */
    public void inflateTextView(Criteria criteria) {
        // Creation of the TextView
        final LayoutInflater li = LayoutInflater.from(getContext());
        EZTextView textView = (EZTextView)li.inflate(R.layout.form_textview, FormTextView.this, true).findViewById(R.id.tv);
        
        // Formatting of the criteria title
        SpannableString spanTitle = criteria.getSpannableTitle(getContext());
        
        // Formatting of the criteria values
        String valuesStr = "";
        ArrayList<CriteriaValue> selectedValues = criteria.getSelectedValues();
        // Values are joined with ", ", so two values A and B give "A, B" and no values give "".
        for (int iValue = 0; iValue < selectedValues.size(); iValue++) {
            CriteriaValue value = selectedValues.get(iValue);
            if (iValue >= 1) {
                valuesStr += ", ";
            }
            valuesStr += value.getTitle();
        }
        SpannableString spanValues = new SpannableString(valuesStr);
        
        // Styling of the criteria values if there is at least one
        if (!selectedValues.isEmpty()) {
            int valueColor = Colors.getColor(this.getContext(), null, this.getContext().getString(R.string.color_default));
            spanValues.setSpan(new ForegroundColorSpan(valueColor), 0, valuesStr.length(), 0);
            Typeface typefaceLight = Fonts.getFont(getContext(), this.getContext().getString(R.string.font_light));
            spanValues.setSpan(new EZTypefaceSpan( "", typefaceLight), 0, valuesStr.length(), 0);
        }

        // Displays the title + values in the EZTextView
        textView.setText(TextUtils.concat(spanTitle, " ", spanValues));
    }
}
