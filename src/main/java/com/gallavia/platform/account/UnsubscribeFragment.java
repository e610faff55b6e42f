package com.gallavia.platform.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

/**
 * Holds the pending request's spinner so onDestroyView can close it if the view is torn down
 * before the reply arrives.
 */
public class UnsubscribeFragment extends MainFragment {
	private LoadingDialog mLoadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.unsubscribe_layout, container, false);
	}

	@Override
	public void onDestroyView() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		super.onDestroyView();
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
	public String getShortCutName() {
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView securityView = (TextView) view.findViewById(R.id.securityView);
		String login = ConnectedUser.getInstance(getActivity()).getDisplayName();
		String format = getActivity().getString(R.string.acc_unsubscribe_security);
		// Puts the user's display name into the security-notice format string.
		String text = String.format(format, login);
		securityView.setText(text);

		Button unsubscribeButton = (Button) view.findViewById(R.id.unsubscribeButton);
		unsubscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayUnsubscribeAlert();
			}
		});
	}

	/**
	 * Asks for confirmation first; only the positive button starts the request, and Cancel or a
	 * back press just closes the alert.
	 */
	private void displayUnsubscribeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.acc_unsubscribe_popup_content)
		.setTitle(R.string.acc_unsubscribe_popup_title)
		.setCancelable(true)
		.setPositiveButton(R.string.acc_unsubscribe_popup_ok_button,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				unsubscribe();
		   }
		})
		.setNegativeButton(R.string.common_cancel_button, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Posts cancel=1 to the Unsubscribe route behind a spinner that cannot be cancelled.
	 */
	private void unsubscribe() {
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		dialog.show();
		mLoadingDialog = dialog;

		WebServices ws = WebServices.getInstance();
		EasyMap params = new EasyMap();
		params.put("cancel", 1);
		ws.callService(getActivity(), Route.RouteEnum.Unsubscribe, params , new WebServicesCallbacks() {

			@Override
			public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route,
					CallerExtras callerExtras, EZJson resultJSon) {
				MainActivity activity = getMainActivity();
				dialog.dismiss();
				// Clears the field only if it still refers to this call's dialog, so a spinner
				// from a later call stays tracked.
				if (mLoadingDialog == dialog) {
					mLoadingDialog = null;
				}
				if (activity != null && route == RouteEnum.Unsubscribe) {
					// Success depends only on the result code: the account is disconnected and the
					// login screen is started; otherwise an error is shown as a toast.
					if (resultCode.isSuccess()) {
						toast(R.string.acc_unsubscribed);
						activity.disconnectUser();
						activity.startLoginActivity();
					} else {
						WebServices.toastError(getActivity(), resultJSon);
					}
				}
			}
		});
	}
}
