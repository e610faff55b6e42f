/*
 * Shows one criteria group as a titled, read-only form row. inflate finds the title, the edit
 * button and the form container; recycle rebuilds the form from the group's criteria on every
 * bind. The edit button is shown only in edit mode, and it reports this row's group to the adapter
 * listener.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.FormGroup;

public class ProfileItemCriteriaGroup implements ProfileItem {
    /**
     * The group's id is also the key the comparator uses to order criteria rows, so changing the
     * group can move this row at the next sort.
     */
    private CriteriaGroup group;

    public ProfileItemCriteriaGroup(CriteriaGroup group) {
        this.group = group;
    }

    public int getType() {
        // This type value is distinct from the other items' values so ListView only reuses this
        // layout for criteria rows.
        return 2;
    }

    public CriteriaGroup getGroup() {
        return group;
    }

    public void setGroup(CriteriaGroup group) {
        this.group = group;
    }
    
    @Override
    public View inflate(Context context, ViewGroup parent, ProfileItemViewHolder holder) {
        CriteriaViewHolder criteriaHolder = (CriteriaViewHolder) holder;

        View view = LayoutInflater.from(context).inflate(R.layout.profile_item_criteria_group, parent, false);
        criteriaHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
        criteriaHolder.btnEdit = (TextView) view.findViewById(R.id.btn_edit);
        criteriaHolder.llContainer = (Form) view.findViewById(R.id.ll_criteria_group);

        return view;
    }

    @Override
    public void recycle(Context context, ProfileItemViewHolder holder, boolean isInEditMode, final ProfileAdapter.ProfileAdapterListener listener) {
        CriteriaViewHolder criteriaHolder = (CriteriaViewHolder) holder;

        // A recycled view may still hold a previous group's form, so it is cleared before the new
        // form is added.
        criteriaHolder.llContainer.removeAllViews();

        // A new FormGroup is built on each bind, so changes to the group's criteria show up the
        // next time the row is drawn.
        FormGroup formGroup = new FormGroup(context, null);
        formGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        formGroup.setOrientation(LinearLayout.VERTICAL);

        formGroup.inflateReadOnlyCriterias(getGroup().getCriterias());
        criteriaHolder.tvTitle.setText(getGroup().getTitle());
        criteriaHolder.llContainer.addView(formGroup);

        // In view mode the button is GONE and no listener is attached.
        criteriaHolder.btnEdit.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
        if (isInEditMode) {
            criteriaHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getGroup() runs at click time, so a later setGroup changes which group
                        // the listener receives.
                        listener.onClickOnCriteriaEdit(getGroup());
                    }
                }
            });
        }
    }

    /**
     * Holder implementation for this ProfileItem
     * 
     */
    static class CriteriaViewHolder implements ProfileItemViewHolder {
        TextView btnEdit;
        TextView tvTitle;
        Form llContainer;
    }
}
