/*
 * Builds the view for one group of criteria inside a Form, picks how each criteria is shown from
 * the form's type, and passes every change, click, search and delete event from the child views
 * back to that Form. inflateGroup must run first: it stores the parent Form, inflates the group
 * layout, shows the title only for Normal forms and hands the criteria list to one of five
 * per-type inflate routines. Those routines may edit the criteria before display. They then build
 * a child view through inflateElement, add it, and tell the Form through onCriteriaInflated. Each
 * child gets this group as its listener, so all of their callbacks pass through here to
 * mParentForm.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaValue;

import java.util.ArrayList;

/**
 * A FormGroup is used to display a group of criteria.
 * There's one title for the whole group.
 */
public class FormGroup extends LinearLayout implements FormSlider.FormSliderListener, FormSpinner.FormSpinnerListener,
    FormButton.FormButtonListener, FormSearchText.FormSearchTextListener
{
    /**
     * Set by inflateGroup and null before it, which is why each listener callback checks it before
     * forwarding.
     */
    private Form mParentForm; // a FormGroup is always owned by a Form

    public FormGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Inflate the group and every element of the group.
    public void inflateGroup(Form form, CriteriaGroup group)
    {
        mParentForm = form;

        // The form type decides whether the title shows and which inflate routine runs, and it is
        // read again for each element.
        Form.FormType formType = mParentForm.getFormType();

        // The layout is attached to this group (third argument true), so titleView and
        // criteriasView can be found below through this view's findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.form_group, this, true);

        // Inflate title
        TextView titleView = (TextView)findViewById(R.id.titleView);
        String title = group.getTitle();
        // The title shows only for Normal forms; a null title or any other form type hides the
        // view with GONE so it takes no space.
        if (title != null && formType == Form.FormType.Normal)
        {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        else
        {
            titleView.setVisibility(View.GONE);
        }

        ArrayList<Criteria> criterias = group.getCriterias();
        // A null or empty criteria list leaves the group with only its title; the default branch
        // likewise inflates nothing.
        if (criterias != null && !criterias.isEmpty())
        {
            switch (formType)
            {
                case ForceMultiple:
                case DeletableForceMultiple:
                    inflateForceMultipleCriterias(criterias);
                    break;
                case EditableOnly:
                    inflateEditableOnlyCriterias(criterias);
                    break;
                case AddEmpty:
                    inflateAddEmptyCriterias(criterias);
                    break;
                case ReadOnly:
                    inflateReadOnlyCriterias(criterias);
                    break;
                case Normal:
                    inflateNormalCriterias(criterias);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds one element per inflatable criteria, in list order, and reports each one to the Form;
     * criteria that are not inflatable are skipped.
     */
    private void inflateNormalCriterias(ArrayList<Criteria> criterias)
    {
        ViewGroup criteriasView = (ViewGroup)findViewById(R.id.criteriasView);
        for (Criteria criteria : criterias)
        {
            if (criteria.isInflatable())
            {
                criteriasView.addView(inflateElement(criteria, mParentForm.getFormType()));
                mParentForm.onCriteriaInflated(criteria);
            }
        }
    }

    /**
     * Unlike the other routines, this ignores isInflatable and adds a plain text row directly to
     * this group, not into criteriasView, for each criteria with at least one selected value;
     * criteria with none are left out. getSelectedValues must not return null here.
     */
    public void inflateReadOnlyCriterias(ArrayList<Criteria> criterias)
    {
        for (Criteria criteria : criterias)
        {
            ArrayList<CriteriaValue> selectedOnes = criteria.getSelectedValues();
            if (!selectedOnes.isEmpty())
            {
                FormTextView formTextView = new FormTextView(getContext(), null);
                formTextView.inflateTextView(criteria);
                addView(formTextView);

                // This method is public, so it can run without a parent Form set, in which case no
                // inflation is reported.
                if (mParentForm != null)
                {
                    mParentForm.onCriteriaInflated(criteria);
                }
            }
        }
    }

    private void inflateAddEmptyCriterias(ArrayList<Criteria> criterias)
    {
        ViewGroup criteriasView = (ViewGroup)findViewById(R.id.criteriasView);

        for (Criteria criteria : criterias)
        {
            if (criteria.isInflatable())
            {
                // For single-choice criteria that are not sliders, an empty choice is inserted at
                // index 0 so the user can pick nothing. It starts selected only when no other
                // value is. Example: values A, B with B selected give [empty, A, B] with B still
                // selected; with nothing selected, empty becomes the selection. The criteria
                // itself is changed, so each run over the same criteria inserts one more empty
                // value.
                if (criteria.isSlider() == false && criteria.isSelectMultiple() == false)
                {
                    CriteriaValue emptyOne = CriteriaValue.createEmptyValue();
                    if (criteria.hasSelectedValue() == false)
                    {
                        // if one need to be checked, this one should be.
                        emptyOne.setSelected(true);
                    }
                    criteria.addValue(emptyOne, 0);
                }

                criteriasView.addView(inflateElement(criteria, mParentForm.getFormType()));
                mParentForm.onCriteriaInflated(criteria);
            }
        }
    }

    private void inflateEditableOnlyCriterias(ArrayList<Criteria> criterias)
    {
        ViewGroup criteriasView = (ViewGroup)findViewById(R.id.criteriasView);

        for (Criteria criteria : criterias)
        {
            if (criteria.isInflatable())
            {
                // Same as the AddEmpty case, but criteria that are not editable are neither shown
                // nor reported.
                if (criteria.isEditable())
                {
                    if (criteria.isSlider() == false && criteria.isSelectMultiple() == false)
                    {
                        CriteriaValue emptyOne = CriteriaValue.createEmptyValue();
                        if (criteria.hasSelectedValue() == false)
                        {
                            // if one need to be checked, this one should be.
                            emptyOne.setSelected(true);
                        }
                        criteria.addValue(emptyOne, 0);
                    }

                    criteriasView.addView(inflateElement(criteria, mParentForm.getFormType()));
                    mParentForm.onCriteriaInflated(criteria);
                }
            }
        }
    }

    private void inflateForceMultipleCriterias(ArrayList<Criteria> criterias)
    {
        ViewGroup criteriasView = (ViewGroup)findViewById(R.id.criteriasView);

        for (Criteria criteria : criterias)
        {
            // The criteria is changed before inflateElement picks and builds its view, so the view
            // sees the forced settings: spinners switch to multiple selection and sliders require
            // two selected values.
            if (criteria.isSpinner())
            {
                criteria.setSelectType(Criteria.SelectType.MULTIPLE);
            }
            else if (criteria.isSlider())
            {
                criteria.setMinSelectedValues(2);
            }

            if (criteria.isInflatable())
            {
                criteriasView.addView(inflateElement(criteria, mParentForm.getFormType()));
                mParentForm.onCriteriaInflated(criteria);
            }
        }
    }

    // Inflate the view matching the criteria type
    private View inflateElement(Criteria criteria, Form.FormType formType)
    {
        View inflatedView = null;

        // The checks run in this order and the first match wins, so a criteria that reports more
        // than one type gets the earlier view; null is returned when none match.
        if (criteria.isSlider() == true)
        {
            FormSlider elem = new FormSlider(getContext(), null);
            elem.inflateSlider(this, criteria, formType);
            inflatedView = elem;
        }
        else if (criteria.isSpinner() == true)
        {
            FormSpinner elem = new FormSpinner(getContext(), null);
            elem.inflateSpinner(this, criteria, formType);
            inflatedView = elem;
        }
        else if (criteria.isButton() == true)
        {
            // Buttons and search texts are not given the form type, unlike sliders, spinners and
            // multi-spinners.
            FormButton elem = new FormButton(getContext(), null);
            elem.inflateButton(this, criteria);
            inflatedView = elem;
        }
        else if (criteria.isSearchText())
        {
            FormSearchText elem = new FormSearchText(getContext(), null);
            elem.inflateSearch(this, criteria);
            inflatedView = elem;
        }
        else if (criteria.isSelectMultiple())
        {
            FormMultiSpinner elem = new FormMultiSpinner(getContext(), null);
            elem.inflateMultiSpinner(this, criteria, formType);
            inflatedView = elem;
        }

        // Each view takes its criteria's id, so the view can be found by that id later; this is
        // skipped when no type matched.
        if (inflatedView != null)
        {
            inflatedView.setId(criteria.getId());
        }

        return inflatedView;
    }

    /****************  FormSliderListener  ********************/

    @Override
    public void onSliderChanged(Criteria criteria)
    {
        // Slider, spinner, button and search-selection changes all end in the same
        // onCriteriaChanged call on the Form.
        if (mParentForm != null)
        {
            mParentForm.onCriteriaChanged(criteria);
        }
    }

    /****************  FormSpinnerListener  ********************/

    @Override
    public void onSpinnerChanged(Criteria criteria)
    {
        if (mParentForm != null)
        {
            mParentForm.onCriteriaChanged(criteria);
        }
    }

    /****************  FormButtonListener  ********************/

    @Override
    public void onButtonChanged(Criteria criteria)
    {
        if (mParentForm != null)
        {
            mParentForm.onCriteriaChanged(criteria);
        }
    }

    @Override
    public void onButtonClicked(Criteria criteria)
    {
        if (mParentForm != null)
        {
            // Clicks reach the Form through onCriteriaClicked, apart from value changes.
            mParentForm.onCriteriaClicked(criteria);
        }
    }

    /****************  FormSearchTextListener  ********************/

    @Override
    public void onSearchTextInflated(FormSearchText searchView)
    {
        if (mParentForm != null)
        {
            mParentForm.onSearchTextInflated(searchView);
        }
    }

    @Override
    public void onSearchTextSelected(Criteria criteria)
    {
        // A chosen search suggestion counts as a change of the criteria's value.
        if (mParentForm != null)
        {
            mParentForm.onCriteriaChanged(criteria);
        }
    }

    @Override
    public void onSearchTextTyping(FormSearchText searchView, Criteria criteria, String keyword)
    {
        if (mParentForm != null)
        {
            mParentForm.onSearchTextTyping(searchView, criteria, keyword);
        }
    }

    /****************  FormSpinnerListener  ********************/

    @Override
    public void onDeleteButtonClicked(Criteria criteria)
    {
        // Sent by the delete view in FormMultiSpinner, which is visible only on
        // DeletableForceMultiple forms.
        if (mParentForm != null)
        {
            mParentForm.onCriteriaDeleteButtonClicked(criteria);
        }
    }
}
