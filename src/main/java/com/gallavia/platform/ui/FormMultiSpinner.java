/*
 * Shows a criteria as a multi-choice picker. It copies each criteria value into a MultiSpinnerItem
 * list for the EZMultiSpinner, and when that dialog is validated it writes the selection flags
 * back onto the criteria values by matching ids. A delete link is visible only on
 * DeletableForceMultiple forms and reports through the given listener.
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

public class FormMultiSpinner extends LinearLayout implements EZMultiSpinner.EZMultiSpinnerListener
{
    private Criteria mCriteria;

    /**
     * Holds a copy of a value's id, title and selection for the picker dialog; its selection flag
     * changes on its own and reaches the criteria only in onDialogValidated.
     */
    public static class MultiSpinnerItem
    {
        private int mId;
        private String mTitle;
        private boolean mSelected;

        public MultiSpinnerItem(int id, String title, boolean selected)
        {
            mId = id;
            mTitle = title;
            mSelected = selected;
        }

        public int getId()
        {
            return mId;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public boolean isSelected()
        {
            return mSelected;
        }

        public void setSelected(boolean selected)
        {
            mSelected = selected;
        }
    }

    public FormMultiSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Inflate the spinner based on the criteria
    public void inflateMultiSpinner(final FormSpinner.FormSpinnerListener listener, final Criteria criteria, Form.FormType formType)
    {
        mCriteria = criteria;

        LayoutInflater.from(getContext()).inflate(R.layout.form_multispinner, this, true);

        TextView tvTitle = (TextView)findViewById(R.id.titleView);

        String title = criteria.getTitle();
        tvTitle.setText(title);

        ArrayList<CriteriaValue> values = criteria.getValues();

        // With null values no items are set and no click handler is installed, so tapping the row
        // does nothing.
        if (values != null)
        {
            ArrayList<MultiSpinnerItem> items = new ArrayList<MultiSpinnerItem>();
            for (CriteriaValue criteriaValue : values)
            {
                MultiSpinnerItem item = new MultiSpinnerItem(criteriaValue.getId(), criteriaValue.getTitle(), criteriaValue.isSelected());
                items.add(item);
            }

            final EZMultiSpinner multiSpinner = (EZMultiSpinner)findViewWithTag("multispinner");
            // The picker receives the items, the criteria's minimum number of selected values, and
            // this view as the listener for validation.
            multiSpinner.setItems(criteria.getTitle(), items, criteria.getMinSelectedValues(), this);
            // Tapping anywhere on this row opens the picker, not only on the spinner view itself.
            setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    multiSpinner.click();
                }
            });
        }

        EZTextView tv = (EZTextView)findViewById(R.id.tv_delete);
        tv.setVisibility(formType == Form.FormType.DeletableForceMultiple ? View.VISIBLE : View.GONE);
        tv.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    listener.onDeleteButtonClicked(criteria);
                }
            }
        });
    }

    @Override
    public void onDialogValidated(ArrayList<MultiSpinnerItem> items)
    {
        // Each returned item is matched to the criteria value with the same id and its selection
        // is copied; items with no matching id are ignored, and values absent from items keep
        // their flag. The cost is items times values.
        ArrayList<CriteriaValue> criteriaValues = mCriteria.getValues();

        for (MultiSpinnerItem item : items)
        {
            for (CriteriaValue criteriaValue : criteriaValues)
            {
                if (item.getId() == criteriaValue.getId())
                {
                    criteriaValue.setSelected(item.isSelected());
                    break;
                }
            }
        }
    }
}
