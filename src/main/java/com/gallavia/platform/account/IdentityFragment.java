/*
 * Edits the account holder's first and last name. restart builds the form inside viewHolder,
 * prefills it from the Account route and wires the send actions, which are the next button and the
 * keyboard's send action on the first-name field. sendIdentity checks the last name and then the
 * first name for emptiness, then posts both to AccountSave. A "text" value of "true" shows a toast
 * and goes back. Any other result swaps the form for an error view whose retry rebuilds the form
 * through restart and reads the account again, so names the user typed are not kept. Cancelling
 * either loading dialog leaves the screen.
 */
package com.gallavia.platform.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import org.json.JSONObject;

public class IdentityFragment extends MainFragment
{
	/**
	 * Root of the generic holder layout. Every field and button lookup goes through it, and the
	 * form or error view lives in its viewHolder child.
	 */
	private View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_holder, container, false);
		
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		restart();
	}
	
	
	private void restart() {
		// Inflate the layout for this fragment
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup parent = (ViewGroup) mView.findViewById(R.id.viewHolder);
		// Removes a form or an error view left by an earlier failed save before inflating a fresh
		// form.
		parent.removeAllViews();
		// Inflated without attaching and then added, so the parent's layout params apply and the
		// view is added exactly once.
		View view = inflater.inflate(R.layout.account_identity, parent, false);
		parent.addView(view);

		// Request user information for display
		readUserInformation();

		// set listener on next button
		addSendListener();
	}


	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	
	@Override
	public boolean keepInMemory() {
		return false;				// do not keep information in memory for this one
	}
	
	@Override
	public String getShortCutName() {
		return null;
	}
	
	
	private void readUserInformation() {
		// show a loading dialog while reading the account
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		// Cancelling the read leaves the screen rather than showing a form that was never filled.
		dialog.setCancellable(true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				back();
			}
		});
		dialog.show();

		WebServices ws = WebServices.getInstance();
		ws.callService(getActivity(), Route.RouteEnum.Account, null, new WebServices.WebServicesCallbacks() {
			@Override
			public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
			        Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
				// protect dialogs against an activity destroyed and created under, like a portrait <-> landscape change of orientation
				if (getActivity() == null)
					return;
				
				// listen to ACCOUNT route
				if (route != Route.RouteEnum.Account)
					return;

				// Dismissed only after both filters pass, so a result for another route leaves the
				// dialog up.
				dialog.dismiss();
				
				// read results if successful, display then
				if (resultCode.isSuccess() && resultJSon.isValid()) {
					// set names from webservice
					JSONObject detail = EZJson.getJSONObject(resultJSon, "detail");
					// If the read fails or has no detail object, the dialog just closes and the
					// form stays empty, with no error shown.
					if (detail != null) {
						String firstName = EZJson.getString(detail, "firstname");
						String lastName = EZJson.getString(detail, "lastname");
						
						// Skips both a missing value and the literal text "null", so neither ends
						// up in the field.
						if (firstName != null && !firstName.equals("null")) {
							EZEditTextDeletable firstNameView = (EZEditTextDeletable) mView.findViewById(R.id.firstNameView);
							firstNameView.getEditText().setText(firstName);
						}
						if (lastName != null && !lastName.equals("null")) {
							EZEditTextDeletable lastNameView = (EZEditTextDeletable) mView.findViewById(R.id.lastNameView);
							lastNameView.getEditText().setText(lastName);
						}
					}
				}
			}
		});
	}
	
	
	
	private void addSendListener() {
		Button buttonNext = (Button) mView.findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendIdentity();
			}
		});
		
		EZEditTextDeletable firstNameView = (EZEditTextDeletable) mView.findViewById(R.id.firstNameView);
		// Only the first-name field reacts to the keyboard's send action; returning false still
		// lets the editor run its default handling.
		firstNameView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendIdentity();
				}
				return false;
			}
		});
	}
	
	
	private void sendIdentity() {
		EZEditTextDeletable firstNameView = (EZEditTextDeletable) mView.findViewById(R.id.firstNameView);
		EZEditTextDeletable lastNameView = (EZEditTextDeletable) mView.findViewById(R.id.lastNameView);
		String firstName = firstNameView.getText();
		String lastName = lastNameView.getText();
		
		// The last name is checked first, so when both fields are empty only the last-name message
		// appears, and focus returns to that field when it closes.
		if (lastName.isEmpty()) {
			new ErrorDialog(getActivity(), R.string.acc_identity_enterlastname, new ErrorDialog.ErrorDialogListener() {
				@Override
				public void onDialogClose(boolean validate) {
					// when dialog closed, put cursor where error occurred
					lastNameView.requestFocus();
				}
			});
		}
		else if (firstName.isEmpty()) {
			new ErrorDialog(getActivity(), R.string.acc_identity_enterfirstname, new ErrorDialog.ErrorDialogListener() {
				@Override
				public void onDialogClose(boolean validate) {
					firstNameView.requestFocus();
				}
			});
		}
		else {
			WebServices ws = WebServices.getInstance();
			// Both names are sent together, and only after both have passed the empty checks.
			EasyMap params = new EasyMap();
			params.put("firstname", firstName);
			params.put("lastname", lastName);

			// Send first name and last name to the server
			final LoadingDialog dialog = new LoadingDialog(getActivity());
			// Cancelling the save leaves the screen, and the result is then dropped by the
			// activity check if the fragment is gone.
			dialog.setCancellable(true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					back();
				}
			});
			dialog.show();

			ws.callService(getActivity(), Route.RouteEnum.AccountSave, params, new WebServices.WebServicesCallbacks() {
				@Override
				public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route,
				        CallerExtras callerExtras, EZJson resultJSon) {
					// protect dialogs against an activity destroyed and created under, like a portrait <-> landscape change of orientation
					if (getActivity() == null)
						return;
					
					// filter on AccountSave route
					if (route != Route.RouteEnum.AccountSave)
						return;
					
					dialog.dismiss();
					
					// look for success
					boolean success = false;
					if (resultCode.isSuccess() && resultJSon.isValid()) {
						// interpret results as boolean
						String value = EZJson.getString(resultJSon, "text");
						if (value != null) {
							// Only the exact string "true" counts as success; "false", another
							// value or a missing key all go to the error view.
							success = value.equals("true");
						}
					}
					
					if (success) {
						// display a toast success
						toast(R.string.acc_identity_success);
						back();
					}
					else {
						// replace fragment with error view and retry button
						String message = resultJSon.getMessage(context, true);
						
						// Replaces the whole form, so the names the user typed are lost; retry
						// reloads the server's values instead.
						ViewGroup parent = (ViewGroup) mView.findViewById(R.id.viewHolder);
						parent.removeAllViews();
						// display inline the error
						new ErrorView(getActivity(), parent, message, new ErrorView.ErrorViewListener() {
							@Override
							public void onRetryPressed(final ViewGroup parent, View errorView) {
								restart();
							}
						});
					}
				}
			});
		}
	}

}
