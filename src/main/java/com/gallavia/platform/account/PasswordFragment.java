/*
 * Changes the signed-in user's password from three masked fields. Clicking Send checks the fields
 * locally, and only if every check passes does it post the old and new passwords to the
 * UpdatePassword route. When the server accepts the change, the new password is stored on
 * ConnectedUser and the screen closes. Each failure shows an error dialog that moves focus to the
 * relevant field once it closes.
 */
package com.gallavia.platform.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

public class PasswordFragment extends MainFragment {
	private View mView;

	//////////////////////////////
	//        Life cycle        //
	//////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.account_password, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final EZEditTextDeletable passwordView = (EZEditTextDeletable) mView.findViewById(R.id.passwordView);
		passwordView.setInputTypePassword();
		final EZEditTextDeletable newView = (EZEditTextDeletable) mView.findViewById(R.id.newView);
		newView.setInputTypePassword();
		final EZEditTextDeletable confirmView = (EZEditTextDeletable) mView.findViewById(R.id.confirmView);
		confirmView.setInputTypePassword();
		// The confirm field's keyboard shows a Done action, since it is the last field in the
		// form.
		confirmView.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

		Button sendButton = (Button) mView.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPw = passwordView.getText();
				String newPw = newView.getText();
				String confirmPw = confirmView.getText();

				checkPasswords(oldPw, newPw, confirmPw);
			}
		});
	}

	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	@Override
	public String getShortCutName() {
		return null;
	}

	@Override
	public boolean keepInMemory() {
		return false;
	}

	/**
	 * Checks run in a fixed order and only the first failure is reported: empty old, empty new,
	 * empty confirm, then unchanged, then mismatch. For example, old "a", new "a" and confirm "b"
	 * reports "unchanged" rather than a mismatch, and focuses newView.
	 */
	private void checkPasswords(String oldPw, String newPw, String confirmPw) {
		if (oldPw.isEmpty()) {
			showDialog(R.string.acc_password_err_oldpw_empty, R.id.passwordView);
		} else if (newPw.isEmpty()) {
			showDialog(R.string.acc_password_err_newpw_empty, R.id.newView);
		} else if (confirmPw.isEmpty()) {
			showDialog(R.string.acc_password_err_confirm_empty, R.id.confirmView);
		} else if (oldPw.equals(newPw)) {
			showDialog(R.string.acc_password_err_unchanged, R.id.newView);
		} else if (!newPw.equals(confirmPw)) {
			showDialog(R.string.acc_password_err_dontmatch, R.id.newView);
		} else {
			// Cancelling the spinner while the request runs leaves the screen.
			final LoadingDialog dialog = new LoadingDialog(getActivity());

			dialog.setCancellable(true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					back();
				}
			});

			dialog.show();

			WebServices ws = WebServices.getInstance();
			EasyMap params = new EasyMap();
			params.put("oldPassword", oldPw);
			params.put("password", newPw);

			ws.callService(getActivity(), Route.RouteEnum.UpdatePassword, params, new WebServicesCallbacks() {
				@Override
				public void onWebResult(Context context,
						ServiceResultCode resultCode, RouteEnum route,
						CallerExtras callerExtras, EZJson resultJSon) {
					// The spinner is dismissed before the activity check, so it also closes when
					// the fragment has been detached.
					dialog.dismiss();

					if (getActivity() != null && route == RouteEnum.UpdatePassword) {
						String result = resultJSon.getOriginalString();
						// Success is judged on the raw response text, which must be exactly
						// "true"; any other body is treated as failure.
						if (result != null && result.equals("true")) {
							// Stores the new password locally so the saved credentials match the
							// server.
							ConnectedUser.getInstance(getActivity()).setPassword(getActivity(), newPw);
							toast(R.string.acc_password_changedsuccess);
							back();
						} else {
							// Uses the server's message when there is one; otherwise it shows the
							// generic failure text and focuses the old-password field.
							String message = resultJSon.getMessage(getActivity(), false);
							if (message != null) {
								new ErrorDialog(getActivity(), message, null);
							} else {
								showDialog(R.string.acc_password_changedfailed, R.id.passwordView);
							}
						}
					}
				}
			});
		}
	}

	private void showDialog(int resTextId, final int resFocusId) {
		new ErrorDialog(getActivity(), resTextId, new ErrorDialog.ErrorDialogListener() {
			@Override
			public void onDialogClose(boolean validate) {
				// Focus moves only for a positive id whose view exists in this layout.
				if (resFocusId > 0) {
					View view = mView.findViewById(resFocusId);
					if (view != null) {
						view.requestFocus();
					}
				}
			}
		});
	}
}
