/*
 * Shows an editable form for a list of criteria groups and saves the edits through the
 * SaveCriterias web route. setCriteriaGroups must run before the view is created: it keeps the
 * given list as the saved groups, and the list from CriteriaManager.duplicateCriteriaGroups is the
 * one the form edits. The save button sends the edited groups with this fragment as the callback.
 * On a successful answer, onWebResult moves each edited group's criterias into the saved group at
 * the same index, then leaves the screen.
 */
package com.gallavia.platform.profile.edit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.CriteriaGroup;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.Form.FormListener;
import com.gallavia.platform.ui.Form.FormType;
import com.gallavia.platform.ui.FormSearchText;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.util.ArrayList;

public class EditCriteriaFragment extends MainFragment implements FormListener, OnClickListener,
		WebServicesCallbacks {

	private View mView;
	/**
	 * Groups bound to the form; changes made here reach the saved groups only after a successful
	 * save.
	 */
	ArrayList<CriteriaGroup> mCriteriaGroups;
	/**
	 * Groups as given by the caller; they supply the title and receive the criterias in
	 * copyGroupsIntoSaved.
	 */
	ArrayList<CriteriaGroup> mSavedCriteriaGroups;
	LoadingDialog mLoadingDialog;
	/**
	 * Chooses both the form type in createForm and the flag passed to
	 * CriteriaManager.createWebServicesParams.
	 */
	boolean mIsSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.profile_edit_criteria_layout, container, false);

		Button bt = (Button) mView.findViewById(R.id.btn_save);
		bt.setOnClickListener(this);

		// inflate form
		if (mCriteriaGroups != null) {
			createForm(mCriteriaGroups);
		} else if(isAdded()){
			Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
		}

		return mView;

	}

	public void setCriteriaGroups(ArrayList<CriteriaGroup> criteriaGroups) {
		mSavedCriteriaGroups = criteriaGroups;
		mCriteriaGroups = CriteriaManager.duplicateCriteriaGroups(criteriaGroups);
	}

	public void setIsSearch(boolean isSearch) {
		mIsSearch = isSearch;
	}

	@Override
	public boolean stackFragmentForBack() {
		return true;
	}


	@Override
	public boolean keepInMemory() {
		return false;
	}

	@Override
	public void onCriteriaValueChanged(Criteria criteria) {

	}

	@Override
	public void onSearchTextTyping(FormSearchText searchView, Criteria criteria, String text) {

	}

	@Override
	public void onCriteriaDeleteButtonClicked(Criteria criteria) {

	}

	@Override
	public void onCriteriaButtonClicked(Criteria criteria) {

	}

	@Override
	public String getShortCutName() {
		return null;
	}

	@Override
	public String getDisplayTitle(Context context) {
		// Requires at least one saved group, as the title is taken from the first one.
		return mSavedCriteriaGroups.get(0).getTitle();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// The dialog is kept in a field so onWebResult can dismiss it once the answer arrives.
			mLoadingDialog = new LoadingDialog(getActivity());
			mLoadingDialog.show();
			EasyMap params = CriteriaManager.createWebServicesParams(mCriteriaGroups, mIsSearch);
            WebServices.getInstance().callService(getActivity(), RouteEnum.SaveCriterias, params, this);
			break;
		}

	}

	@Override
	public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route,
			CallerExtras callerExtras, EZJson resultJSon) {
		// Results are ignored once the fragment is detached, and answers for other routes are
		// filtered out.
		if (isAdded() && route == RouteEnum.SaveCriterias) {
			if (resultCode.isSuccess() && resultJSon.isValid()) {
				// Saved groups change only on success, so a failed save leaves the caller's groups
				// as they were.
				copyGroupsIntoSaved();
				getActivity().onBackPressed();
			} else {
				WebServices.toastError(getActivity(), resultJSon);
			}
			if(mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		}
	}

	/**
	 * Needs mView inflated first, since the form is added to its ll_groups_wrapper layout; search
	 * mode uses FormType.ForceMultiple and editing uses FormType.EditableOnly.
	 */
	private void createForm(ArrayList<CriteriaGroup> criteriaGroups){
		Form form = new Form(getActivity(),null);
		form.inflateForm(this, criteriaGroups, (mIsSearch ? FormType.ForceMultiple
				: FormType.EditableOnly));
		LinearLayout ll = (LinearLayout) mView.findViewById(R.id.ll_groups_wrapper);
		ll.addView(form);
	}

	@Override
	public void onCriteriaInflated(Criteria criteria) {
	}

	@Override
	public void onGroupInflated(CriteriaGroup group, ViewGroup viewGroup) {
	}

	@Override
	public void onSearchTextInflated(FormSearchText formSearchText) {
	}

	/**
	 * Pairs groups by index, so the saved list must hold at least as many groups as the edited
	 * one; each saved group receives what the edited group's getCriterias returns.
	 */
	private void copyGroupsIntoSaved() {
		for (int iGroup = 0; iGroup < mCriteriaGroups.size(); iGroup++) {
			CriteriaGroup editedGroup = mCriteriaGroups.get(iGroup);
			CriteriaGroup savedGroup = mSavedCriteriaGroups.get(iGroup);
			savedGroup.setCriterias(editedGroup.getCriterias());
		}
	}
}
