/*
 * Builds one criteria row with a title, a one- or two-pin slider, a text showing the chosen value
 * or values, and an optional delete link. inflateSlider must be called after construction, because
 * outside layout-editor preview the constructor inflates nothing. It maps the criteria's selected
 * values to slider positions. On each pin move it marks the new value selected, unselects the
 * value that pin held before, notifies the listener and refreshes the value text. The two
 * last-value fields are shared by the slider callback and updateDisplayValue.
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

public class FormSlider extends LinearLayout {

    public interface FormSliderListener {
        void onSliderChanged(Criteria criteria);
        void onDeleteButtonClicked(Criteria criteria);
    }

    TextView mValuesView;
    /**
     * Value held by each pin. The right one is only set when the criteria needs two selected
     * values, so for a single-pin slider it stays null and updateDisplayValue shows the left title
     * alone.
     */
    CriteriaValue mLastLeftSelectedValue;
    CriteriaValue mLastRightSelectedValue;

    public FormSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating only in edit mode lets the layout preview show content; at runtime the layout
        // is added by inflateSlider instead.
        if (isInEditMode()) {
            final LayoutInflater li = LayoutInflater.from(getContext());
            li.inflate(R.layout.form_slider, this, true);
        }
    }

    public void inflateSlider(final FormSliderListener listener, final Criteria criteria, final Form.FormType formType) {
        final LayoutInflater li = LayoutInflater.from(getContext());
        final View view = li.inflate(R.layout.form_slider, this, true);
        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        mValuesView = (TextView) view.findViewById(R.id.valueView);
        EZSlider sliderView = (EZSlider) view.findViewWithTag("slider");

        // Set description
        titleView.setText(criteria.getTitle());

        // Set slider data
        int numValues = criteria.getNumberOfCriteriaValues();
        sliderView.setNumValues(numValues);
        mLastLeftSelectedValue = criteria.getFirstSelectedValue(true);
        int sliderPosition = criteria.getPositionInList(mLastLeftSelectedValue);
        sliderView.setLeftValue(sliderPosition);
        // A minimum of two selected values turns the slider into a range, with a right pin placed
        // at the criteria's second selected value; any other minimum keeps a single left pin.
        if (criteria.getMinSelectedValues() == 2) {
            sliderView.setType(EZSlider.SliderType.RANGE);
            mLastRightSelectedValue = criteria.getSecondSelectedValue(true);
            sliderPosition = criteria.getPositionInList(mLastRightSelectedValue);
            sliderView.setRightValue(sliderPosition);
        }

        // Set listeners
        sliderView.setListener(new EZSlider.EZSliderListener() {
            @Override
            public void onSliderChanged(EZSlider.SliderPin pin, int position) {
                // The position reported by the slider indexes the same criteria value list that
                // getPositionInList mapped into when the pins were placed.
                final CriteriaValue val = criteria.getCriteriaValueAtPosition(position);
                val.setSelected(true);
                // Unselect old slider value
                if (pin == EZSlider.SliderPin.PINLEFT) {
                    mLastLeftSelectedValue.setSelected(false);
                    mLastLeftSelectedValue = val;
                } else if (pin == EZSlider.SliderPin.PINRIGHT) {
                    mLastRightSelectedValue.setSelected(false);
                    mLastRightSelectedValue = val;
                }
                if (listener != null) {
                    listener.onSliderChanged(criteria);
                }
                updateDisplayValue();
            }
        });
        updateDisplayValue();

        // Handle delete button
        final EZTextView tvDelete = (EZTextView) this.findViewById(R.id.tv_delete);
        // Only the DeletableForceMultiple form type shows the delete link, but the click handler
        // is attached in every case.
        tvDelete.setVisibility(formType == Form.FormType.DeletableForceMultiple ? VISIBLE : GONE );
        tvDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteButtonClicked(criteria);
                }
            }
        });

    }

    private void updateDisplayValue() {
        String newTitle = "";
        // With both pins set, the two titles fill the range format string. With only the left pin
        // set, its title is shown on its own, and with neither set the text is cleared to empty.
        if (mLastLeftSelectedValue != null && mLastRightSelectedValue != null) {
            newTitle = String.format(getContext().getString(R.string.criteria_slider_multiple_value),
                    mLastLeftSelectedValue.getTitle(), mLastRightSelectedValue.getTitle());
        } else if (mLastLeftSelectedValue != null) {
            newTitle = mLastLeftSelectedValue.getTitle();
        }
        mValuesView.setText(newTitle);
    }
}
