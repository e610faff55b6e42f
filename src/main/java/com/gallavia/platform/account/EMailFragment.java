/*
 * Shows the account's email address and its verification state. restart opens a cancellable
 * loading dialog and requests the Account route. The callback clears that dialog and fills
 * viewHolder with one of three layouts (validated, bounced or pending), or with an error view
 * whose retry runs restart again. All three layouts go through commonInflate, which shows mEmail
 * and wires the change button to push EMailChangeFragment. The pending layout can also resend the
 * activation link. mLoadingDialog is shared by restart, the Account callback, onCancel and back,
 * and each of them nulls it once it is dismissed.
 */
package com.gallavia.platform.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.tracking.Analytics;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import org.json.JSONObject;

public class EMailFragment extends MainFragment implements DialogInterface.OnCancelListener
{
	private View mView;
	/**
	 * Set from the Account response. commonInflate displays it and inflateChange hands it on, so
	 * both only see a value after a successful read.
	 */
	private String mEmail;
	/**
	 * Dialog of the current account read. It is nulled whenever it is dismissed or cancelled, so
	 * the callback and back() skip it instead of dismissing it twice.
	 */
	private LoadingDialog mLoadingDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.account_email, container, false);

		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// restart serves both the first display and the retry button of the error view.
		restart();
	}

	
	private void restart() {
		mLoadingDialog = new LoadingDialog(getActivity());
		// Cancelling calls this fragment's onCancel, which leaves the screen instead of showing an
		// empty holder.
		mLoadingDialog.setCancellable(true, this);
		mLoadingDialog.show();
		
		// Request user information for display
		readUserInformation();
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

				// The dialog may already be gone if the user cancelled it or left through back()
				// before the response arrived.
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}

				
				// read results if successful, display then
				if (resultCode.isSuccess() && resultJSon.isValid()) {
					mEmail = EZJson.getString(resultJSon, "email");
					
					JSONObject emailStatus = EZJson.getJSONObject(resultJSon, "emailStatus");
					if (emailStatus != null) {
						// Keys that are missing default to false, so a status object with neither
						// "validated" nor "bounced" lands on the pending layout.
						boolean validated = EZJson.getBooleanValue(emailStatus, "validated", false);
						if (validated) {
							// Sets the invalid-email counter to 0.
							setEmailCounter(true);
							Analytics.get().updateEmailState(Analytics.MailState.EST_VALIDE);
							inflateValidated();
						}
						else {
							boolean bounced = EZJson.getBooleanValue(emailStatus, "bounced", false);
							if (bounced) {
								Analytics.get().updateEmailState(Analytics.MailState.BOUNCE);
								inflateRejected();
							}
							else {
								Analytics.get().updateEmailState(Analytics.MailState.EN_ATTENTE);
								inflatePending();
							}
						}
						// This return is reached only when emailStatus is present, so a successful
						// response without that object still falls through to the error view.
						return;
					}
				}
				
				// display error for any failure
				inflateError(resultJSon.getMessage(getActivity(), true));
			}
		});
	}

	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cleared first so the later checks in back() and in the account callback find no dialog
		// to dismiss.
		mLoadingDialog = null;
		
		// close fragment
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.onBackPressed();
	}
	
	
	private void inflateValidated() {
		LinearLayout holder = (LinearLayout) mView.findViewById(R.id.viewHolder);
		// Clearing first makes each result replace the earlier content, for example the error view
		// after a retry.
		holder.removeAllViews();
		View.inflate(getActivity(), R.layout.account_email_validated, holder);
		
		commonInflate(holder);
	}

	
	private void inflateRejected() {
		LinearLayout holder = (LinearLayout) mView.findViewById(R.id.viewHolder);
		holder.removeAllViews();
		View.inflate(getActivity(), R.layout.account_email_rejected, holder);

		commonInflate(holder);
	}


	private void inflatePending() {
		LinearLayout holder = (LinearLayout) mView.findViewById(R.id.viewHolder);
		holder.removeAllViews();
		View.inflate(getActivity(), R.layout.account_email_pending, holder);

		// listen to modification
		commonInflate(holder);
		
		// Only the pending layout has a send button, so only this path wires it.
		Button sendButton = (Button) holder.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reSendEmail();
			}
		});
	}

	
	private void inflateChange() {
		// open the email change fragment
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			EMailChangeFragment fragment = new EMailChangeFragment();
			// Passes the address read by the last account response.
			fragment.setEMail(mEmail);
			activity.requestPushFragment(fragment);
		}
	}

	
	private void commonInflate(LinearLayout holder) {
		// set the email content
		TextView emailView = (TextView) holder.findViewById(R.id.emailView);
		emailView.setText(mEmail);
		
		
		// listen to modification
		Button changeButton = (Button) holder.findViewById(R.id.changeButton);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inflateChange();
			}
		});
	}
	


	private void reSendEmail() {
		// A local dialog rather than mLoadingDialog, so back() does not touch it; cancelling it
		// closes the whole fragment.
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		dialog.setCancellable(true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				back();
			}
		});
		dialog.show();
		
		WebServices ws = WebServices.getInstance();
		ws.callService(getActivity(), Route.RouteEnum.SendActivationLink, null, new WebServices.WebServicesCallbacks() {
			@Override
			public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
			        Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
				// Dismissed before the activity and route filters, so the dialog closes even when
				// the result is ignored.
				dialog.dismiss();
				
				// protect dialogs against an activity destroyed and created under, like a portrait <-> landscape change of orientation
				if (getActivity() == null)
					return;
				
				// listen to SendActivationLink route
				if (route != Route.RouteEnum.SendActivationLink)
					return;

				
				// Success needs "text" to be exactly the string "true". For example "false" or a
				// missing key shows an error dialog, and the pending layout stays on screen.
				if (resultCode.isSuccess() && resultJSon.isValid() && resultJSon.has("text") && EZJson.getString(resultJSon, "text").equals("true")) {
					toast(R.string.acc_email_pending_confirmation_sent);
					// Marks the email as still invalid, which sets the counter to 1.
					setEmailCounter(false);
					back();
				}
				else {
					// display a dialog with error message
					String message = resultJSon.getMessage(context, true);
					new ErrorDialog(context, message, null);
				}
			}
		});
	}

	
	private void inflateError(String message) {
		LinearLayout holder = (LinearLayout) mView.findViewById(R.id.viewHolder);
		holder.removeAllViews();
		// The error view goes into the emptied holder; retry reruns restart, which shows a new
		// loading dialog and reads the account again.
		new ErrorView(getActivity(), holder, message, new ErrorView.ErrorViewListener() {
			@Override
			public void onRetryPressed(final ViewGroup parent, View errorView) {
				restart();
			}
		});
	}

	
	private void setEmailCounter(boolean valid) {
		MainActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			CountersManager manager = mainActivity.getCountersManager();
			if (manager != null) {
				// set invalid email counter - valid or not?
				String counterPath = CountersManager.getInvalidEmailPath();
				// The counter tracks an invalid email: 0 once validated, 1 otherwise.
				manager.setCounterValue(counterPath, (valid) ? 0 : 1);
			}
		}
	}
	
	@Override
	protected void back() {
		// Closes a still-showing account-read dialog before leaving the screen.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		super.back();
	}
}
