/*
 * Row that shows a criteria's title and its first selected value, built by inflateButton. Clicks
 * on the inflated row go to the listener's onButtonClicked. Every invalidate refreshes both texts
 * from the criteria and then reports onButtonChanged, so callers update the row by invalidating it
 * after they change the criteria.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaValue;

public class FormButton extends LinearLayout {
    public interface FormButtonListener {
        void onButtonClicked(Criteria criteria);

        void onButtonChanged(Criteria criteria);
    }

    private Criteria mCriteria;
    private FormButtonListener mListener;

    public FormButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void inflateButton(final FormButtonListener listener, final Criteria criteria) {
        mListener = listener;
        mCriteria = criteria;
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.form_button, this,
            true);
        // updateContent needs mCriteria and the inflated title and value views, and both are set
        // up just above.
        updateContent();
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View button) {
                if (mListener != null) {
                    mListener.onButtonClicked(criteria);
                }
            }
        });
    }

    private void updateContent() {
        final TextView titleView = (TextView) findViewById(R.id.titleView);
        titleView.setText(mCriteria.getTitle());
        final CriteriaValue criteriaValue = mCriteria.getFirstSelectedValue(true);
        final TextView valueView = (TextView) findViewById(R.id.valueView);
        if (criteriaValue != null) {
            valueView.setText(criteriaValue.getTitle());
        } else {
            // Cleared when nothing is selected, so text from an earlier selection does not stay on
            // screen.
            valueView.setText("");
        }
    }

    @Override
    public void invalidate() {
        // A redraw request refreshes the texts first, and the listener hears of the change only
        // after super.invalidate.
        updateContent();
        super.invalidate();
        if (mListener != null) {
            mListener.onButtonChanged(mCriteria);
        }
    }
}
