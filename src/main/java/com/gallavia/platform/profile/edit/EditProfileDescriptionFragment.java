/*
 * Lets the user edit their profile description and sends it on the SaveDescription route. setUser
 * must be called before the view is created; the text field starts with the user's current
 * description, and the save button's colours follow a length check on every edit. A save is sent
 * only when the length check passes. On an accepted answer the User takes the description returned
 * by the server, is marked as pending review, and the screen closes.
 */
package com.gallavia.platform.profile.edit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ReviewStatus;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.EditTextTools;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

public class EditProfileDescriptionFragment extends MainFragment implements WebServicesCallbacks, OnClickListener {

	/**
	 * Length limits passed to EditTextTools.checkMessageLength both while typing and on save; the
	 * maximum is passed as null.
	 */
	public static final Integer DESCRIPTION_MIN_LENGTH = 20;
	public static final Integer DESCRIPTION_MAX_LENGTH = null;

	View mView;
	private User mUser;
	EditText mEditTextDescription;
	LoadingDialog mLoadingDialog;

	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.profile_edit_description_fragment, container, false);
		// Without a user, an error is shown and the screen is left, but the view is still built
		// and returned.
		if (mUser == null) {
			if (isAdded()) {
				Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
				getActivity().onBackPressed();
			}
		}

		final EZButton saveButton = (EZButton) mView.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		mEditTextDescription = (EditText) mView.findViewById(R.id.et_description);
		mEditTextDescription.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after each edit, so the button's look tracks the current text against the
				// limits.
				saveButton.setDisabledColors(EditTextTools.checkMessageLength(s.toString(),
						DESCRIPTION_MIN_LENGTH, DESCRIPTION_MAX_LENGTH));
			}
		});
		if (mUser != null && mUser.getDescription() != null) {
			mEditTextDescription.setText(mUser.getDescription());
			// Puts the cursor at the end of the prefilled text.
			mEditTextDescription.setSelection(mEditTextDescription.getText().length());
		}
		return mView;
	}

	public void setUser(User user) {
		mUser = user;
	}

	@Override
	public boolean keepInMemory() {
		return false;
	}

	@Override
	public String getShortCutName() {
		return null;
	}

	@Override
	public String getDisplayTitle(Context context) {
		return context.getString(R.string.profile_description_title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// Only text that passes the length check is sent; otherwise the soft keyboard is
			// requested for the field so the user can keep typing.
			if (EditTextTools.checkMessageLength(getActivity(), mEditTextDescription,
					DESCRIPTION_MIN_LENGTH, DESCRIPTION_MAX_LENGTH)) {
				mLoadingDialog = new LoadingDialog(getActivity());
				mLoadingDialog.show();
				EasyMap params = new EasyMap();
				params.put("description", mEditTextDescription.getText().toString());
				WebServices.getInstance().callService(getActivity(), RouteEnum.SaveDescription, params, this);
			} else {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditTextDescription, InputMethodManager.SHOW_IMPLICIT);
			}
			break;
		}
	}

	@Override
	public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route,
			CallerExtras callerExtras, EZJson resultJSon) {
		if (route == RouteEnum.SaveDescription) {
			// The answer must also carry added as true; the stored description is the server's,
			// not the typed text.
			if (resultCode.isSuccess() && resultJSon.isValid() && resultJSon.getBoolean("added")) {
				mUser.setDescription(resultJSon.getString("description"));
				// A newly saved description goes back to pending review.
				mUser.setDescriptionReviewStatus(ReviewStatus.PENDING);
				if (isAdded()) {
					getActivity().onBackPressed();
				}
			} else if (isAdded()) {
				WebServices.toastError(getActivity(), resultJSon);
			}
			// Dismissed for every SaveDescription result, whether the save worked or the fragment
			// is still attached.
			if(mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		}
	}
}
