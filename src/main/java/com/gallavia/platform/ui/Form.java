/*
 * Container that builds a form from CriteriaGroup objects and passes events from its parts to a
 * single FormListener. inflateForm stores the listener and the form type, inflates the form layout
 * into itself, and adds one FormGroup per group to groupsView. Each FormGroup receives this Form,
 * which gives it the package-private relay methods below. Each relay does nothing when no listener
 * was given, and getFormType lets children read the type chosen at inflation.
 */
package com.gallavia.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;

import java.util.ArrayList;

public class Form extends LinearLayout {
    public interface FormListener {
        void onCriteriaInflated(Criteria criteria);

        void onGroupInflated(CriteriaGroup group, ViewGroup groupsView);

        void onCriteriaValueChanged(Criteria criteria);

        void onCriteriaButtonClicked(Criteria criteria);

        void onSearchTextTyping(FormSearchText searchView, Criteria criteria, String value);

        void onSearchTextInflated(FormSearchText formSearchText);

        void onCriteriaDeleteButtonClicked(Criteria criteria);
    }

    /**
     * Mode given to inflateForm and read back through getFormType; this class does not branch on
     * it itself.
     */
    public enum FormType {
        Normal, AddEmpty, EditableOnly, ReadOnly, ForceMultiple, DeletableForceMultiple
    }

    private FormListener mListener;

    private FormType mFormType;

    public FormType getFormType() {
        return mFormType;
    }

    public Form(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void inflateForm(final FormListener listener,
                            final ArrayList<CriteriaGroup> groups,
                            final FormType type) {
        mListener = listener;
        mFormType = type;
        LayoutInflater.from(getContext()).inflate(R.layout.form, this, true);
        // A null groups list leaves the inflated layout with no groups. Groups are added in list
        // order, and onGroupInflated fires right after each one is attached, so groupsView already
        // holds that group when the listener runs.
        final ViewGroup groupsView = (ViewGroup) findViewById(R.id.groupsView);
        if (groups != null) {
            for (final CriteriaGroup group: groups) {
                final FormGroup formGroup = new FormGroup(getContext(), null);
                formGroup.inflateGroup(this, group);
                groupsView.addView(formGroup);
                if (mListener != null) {
                    mListener.onGroupInflated(group, groupsView);
                }
            }
        }
    }

    public void inflateForm(final FormListener listener,
                            final CriteriaGroup group,
                            final FormType type) {
        // Wraps a single group in a one-element list and hands it to the list version.
        final ArrayList<CriteriaGroup> groups = new ArrayList<CriteriaGroup>();
        groups.add(group);
        inflateForm(listener, groups, type);
    }

    /**
     * The relays forward to the listener under a matching name, except that onCriteriaChanged maps
     * to onCriteriaValueChanged and onCriteriaClicked maps to onCriteriaButtonClicked.
     */
    void onCriteriaInflated(final Criteria criteria) {
        if (mListener != null) {
            mListener.onCriteriaInflated(criteria);
        }
    }

    void onCriteriaChanged(final Criteria criteria) {
        if (mListener != null) {
            mListener.onCriteriaValueChanged(criteria);
        }
    }

    void onCriteriaClicked(final Criteria criteria) {
        if (mListener != null) {
            mListener.onCriteriaButtonClicked(criteria);
        }
    }

    void onSearchTextTyping(final FormSearchText searchView,
                            final Criteria criteria,
                            final String text) {
        if (mListener != null) {
            mListener.onSearchTextTyping(searchView, criteria, text);
        }
    }

    void onSearchTextInflated(final FormSearchText formSearchText) {
        if (mListener != null) {
            mListener.onSearchTextInflated(formSearchText);
        }
    }

    void onCriteriaDeleteButtonClicked(final Criteria criteria) {
        if (mListener != null) {
            mListener.onCriteriaDeleteButtonClicked(criteria);
        }
    }
}
