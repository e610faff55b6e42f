/*
 * Shows up to MAX_CRITERIA chosen search criteria as a deletable form, with a button that adds
 * more from a dialog. init copies the starting selection, inflates the layout, wires the add
 * button and draws the form. The add button asks CriteriaManager for criteria groups filtered by
 * the stored genders. Those groups may come back at once as a return value or later through the
 * listener, and showCriteriaPopup handles both cases. Choosing a criterion in the dialog appends
 * it to mSelectedCriterias and redraws, and the form's delete button removes it and redraws.
 */
package com.gallavia.platform.search;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallavia.platform.Gender;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZSpinner;
import com.gallavia.platform.ui.EZSpinnerDialog;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.FormSearchText;

import java.util.ArrayList;

public class EZCriteriaPicker extends LinearLayout
{
    public static final String TAG = EZCriteriaPicker.class.getName();
    /**
     * The cap is checked twice: addCriteria ignores clicks at the limit, and inflateCriterias
     * hides the add button once the limit is reached.
     */
    public static final int MAX_CRITERIA = 4;

    ViewGroup mCriteriasWrapper;
    EZButton mBtnAdd;

    /**
     * This is the list the picker edits; getSelectedCriterias hands out this same reference, so
     * callers see later adds and deletes.
     */
    ArrayList<Criteria> mSelectedCriterias;
    ArrayList<Gender> mFilterGenders;

    public EZCriteriaPicker(Context context)
    {
        super(context);
        // Both constructors start empty; callers can call init again with real values, because
        // init tears down and rebuilds everything it owns.
        init(null, null);
    }

    public EZCriteriaPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(null, null);
    }

    public void init(@Nullable ArrayList<Criteria> selectedCriterias, @Nullable ArrayList<Gender> filterGenders)
    {
        LayoutParams param = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(param);

        // A non-null starting selection goes through CriteriaManager.duplicateCriterias instead of
        // being kept as given, while filterGenders is kept by reference.
        mSelectedCriterias = (selectedCriterias == null) ? new ArrayList<Criteria>() : CriteriaManager.duplicateCriterias(selectedCriterias);
        mFilterGenders = (filterGenders == null) ? new ArrayList<Gender>() : filterGenders;

        // Clearing first keeps repeated init calls from stacking one inflated layout on top of
        // another.
        removeAllViews();
        inflate(getContext(), R.layout.criteria_picker_layout, this);

        mCriteriasWrapper = (ViewGroup)findViewById(R.id.vg_criterias_wrapper);
        mBtnAdd = (EZButton)findViewById(R.id.btn_add_criteria);
        mBtnAdd.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addCriteria();
            }
        });

        inflateCriterias();
    }

    public ArrayList<Criteria> getSelectedCriterias()
    {
        return mSelectedCriterias;
    }

    /**
     * Takes effect on the next addCriteria call only; unlike init, a null value is stored as is.
     */
    public void setFilterGenders(ArrayList<Gender> filterGenders)
    {
        mFilterGenders = filterGenders;
    }

    /**
     * Does nothing once MAX_CRITERIA are selected; a load failure shows a toast, which falls back
     * to a generic message when errorMsg is null.
     */
    private void addCriteria()
    {
        if(mSelectedCriterias.size() < MAX_CRITERIA)
        {
            ArrayList<CriteriaGroup> groups = CriteriaManager.getInstance().getFilteredGroups(getContext(), mFilterGenders, new CriteriaManager.GroupsListener()
            {
                @Override
                public void onGroupsLoaded(ArrayList<CriteriaGroup> groups)
                {
                    showCriteriaPopup(groups);
                }

                @Override
                public void onLoadFailed(@Nullable String errorMsg)
                {
                    toast(errorMsg);
                }
            });

            // A non-null return means the groups were available right away, so the popup opens
            // without waiting for the listener.
            if(groups != null)
            {
                showCriteriaPopup(groups);
            }
        }
    }

    /**
     * Flattens every group into one dialog list and leaves out criteria already selected, using
     * contains and so the criteria's equals. Each row carries the criterion id, which onSelected
     * maps back to the Criteria object.
     */
    private void showCriteriaPopup(ArrayList<CriteriaGroup> groups)
    {
        ArrayList<EZSpinner.SpinnerItem> items = new ArrayList<>();
        for(CriteriaGroup g : groups)
        {
            for(Criteria c : g.getCriterias())
            {
                if(mSelectedCriterias.contains(c) == false)
                {
                    items.add(new EZSpinner.SpinnerItem(c.getId(), c.getTitle()));
                }
            }
        }

        new EZSpinnerDialog(getContext(), getContext().getString(R.string.criteria_picker_chose), items, new EZSpinnerDialog.EZSpinnerDialogListener()
        {
            @Override
            public void onCanceled()
            {
            }

            @Override
            public void onSelected(EZSpinner.SpinnerItem item)
            {
                // The limit is checked again when the choice arrives, so a selection can never
                // push the list past MAX_CRITERIA.
                if(mSelectedCriterias.size() >= MAX_CRITERIA)
                {
                    return;
                }
                // The id is resolved against the same groups that filled the dialog; if it is not
                // found, the choice is logged and dropped without changing the selection.
                Criteria c = CriteriaManager.findCriteriaById(groups, item.getId());
                if(c != null)
                {
                    mSelectedCriterias.add(c);
                    inflateCriterias();
                }
                else
                {
                    Log.w(TAG, "Something went wrong, impossible to get the chosen criteria...");
                }
            }
        });
    }

    /**
     * Rebuilds the whole form on every change instead of patching it: the selection is wrapped in
     * a fresh CriteriaGroup and shown as a DeletableForceMultiple form. Of all the listener
     * callbacks, only the delete callback does anything.
     */
    private void inflateCriterias()
    {
        if(mSelectedCriterias.size() > 0)
        {
            CriteriaGroup group = new CriteriaGroup();
            group.setCriterias(mSelectedCriterias);

            Form f = new Form(getContext(), null);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            f.setLayoutParams(params);
            f.inflateForm(new Form.FormListener()
            {
                @Override
                public void onSearchTextTyping(FormSearchText formSearchText, Criteria criteria, String newQuery)
                {

                }

                @Override
                public void onCriteriaValueChanged(Criteria criteria)
                {

                }

                @Override
                public void onCriteriaButtonClicked(Criteria criteria)
                {

                }

                @Override
                public void onGroupInflated(CriteriaGroup group, ViewGroup layout)
                {

                }

                @Override
                public void onCriteriaInflated(Criteria criteria)
                {

                }

                @Override
                public void onSearchTextInflated(FormSearchText formSearchText)
                {

                }

                @Override
                public void onCriteriaDeleteButtonClicked(Criteria criteria)
                {
                    // Removing an item and then calling this method again means that deleting the
                    // last criterion reaches the else branch, which empties the wrapper.
                    mSelectedCriterias.remove(criteria);
                    inflateCriterias();
                }
            }, group, Form.FormType.DeletableForceMultiple);

            mCriteriasWrapper.removeAllViews();
            mCriteriasWrapper.addView(f);
            // For example, with 3 selected the button stays visible, and with 4 it is GONE until
            // something is deleted.
            mBtnAdd.setVisibility((mSelectedCriterias.size() < MAX_CRITERIA) ? View.VISIBLE : View.GONE);
        }
        else
        {
            mCriteriasWrapper.removeAllViews();
        }
    }

    /**
     * A null message is replaced with the generic unknown-error string so that a toast always
     * appears.
     */
    protected void toast(String errorMsg)
    {
        if (errorMsg == null)
        {
            errorMsg = getContext().getString(R.string.error_unknown);
        }

        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
    }

    protected void toast(int restId)
    {
        Toast.makeText(getContext(), restId, Toast.LENGTH_LONG).show();
    }

}
