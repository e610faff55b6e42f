/*
 * Builds one criteria row with a title, a single-choice spinner and an optional delete link;
 * inflateSpinner must be called after construction, since the constructor inflates nothing. Each
 * criteria value becomes a spinner item keyed by its id. Picking an item makes that id the
 * criteria's only selected value before the listener is told.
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

import java.util.ArrayList;

public class FormSpinner extends LinearLayout {

    public interface FormSpinnerListener {
        void onSpinnerChanged(Criteria criteria);
        void onDeleteButtonClicked(Criteria criteria);
    }

    public FormSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void inflateSpinner(final FormSpinnerListener listener, final Criteria criteria, final Form.FormType formType) {
        final LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.form_spinner, this, true);
        TextView titleView = (TextView) findViewById(R.id.titleView);

        // Set description
        titleView.setText(criteria.getTitle());

        // Set list
        final ArrayList<CriteriaValue> allFilterValue = criteria.getValues();
        // With a null or empty value list, the spinner gets neither items nor a listener, but the
        // title and delete link are still set up.
        if (allFilterValue != null && allFilterValue.size() > 0) {

            EZSpinner spinnerView = (EZSpinner) findViewWithTag("spinner");

            // make the spinner list to fill its list with EZSpinner.spinnerItem
            ArrayList<EZSpinner.SpinnerItem> list = new ArrayList<>();
            EZSpinner.SpinnerItem item;
            EZSpinner.SpinnerItem selectedItem = null;
            // The preselected item is the last value whose isSelected is true; if none is
            // selected, null is passed to setList.
            for (CriteriaValue filterValue : allFilterValue) {
                item = new EZSpinner.SpinnerItem(filterValue.getId(), filterValue.getTitle());
                list.add(item);
                if (filterValue.isSelected()) {
                    selectedItem = item;
                }
            }

            spinnerView.setList(list, selectedItem);
            spinnerView.setListener(new EZSpinner.EZSpinnerListener() {
                @Override
                public void onItemSelected(EZSpinner.SpinnerItem item) {
                    // Selection goes through the item id rather than the item, so ids must
                    // identify values within this criteria.
                    criteria.selectUniqueValue(item.getId());
                    if (listener != null) {
                        listener.onSpinnerChanged(criteria);
                    }
                }
            });
        }

        // Handle delete button
        final EZTextView tvDelete = (EZTextView) this.findViewById(R.id.tv_delete);
        // Only DeletableForceMultiple shows the delete link; the click handler is attached either
        // way.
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
}
