/*
 * Lets the user submit a new email address. The caller sets the current address with setEMail
 * before the view is created, so onViewCreated can prefill an email-type field. Tapping Send
 * passes the field text to updateEmail, which posts it to UpdateEmail behind a cancellable loading
 * dialog. On success it shows a toast, stores 1 in the invalid-email counter and pops the screen;
 * otherwise it shows the server message or a fallback error.
 */
package com.gallavia.platform.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

public class EMailChangeFragment extends MainFragment
{
	private String mEmail;
	
	
	public void setEMail(String email)
	{
		mEmail = email;
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.account_email_change, container, false);
	}
    
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	final EZEditTextDeletable emailView = (EZEditTextDeletable) view.findViewById(R.id.emailView);
    	
    	emailView.setInputTypeEmail();
    	emailView.getEditText().setText(mEmail);
    	
		Button sendButton = (Button) view.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new OnClickListener(){public void onClick(View v)
		{
			String message = emailView.getText();
			updateEmail(message);
		}});
    }
    
	/**
	 * Gives this screen a fixed title from resources.
	 */
	public String getDisplayTitle(Context context)
	{
		return context.getString(R.string.acc_email_change_actionbar);
	}
	
	
	private void updateEmail(String email)
	{
		// Null or empty input is ignored with no feedback and no request.
		if (email == null || email.isEmpty()) return;
		
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		dialog.setCancellable(true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				back();
			}
		});
		dialog.show();
		
		WebServices ws = WebServices.getInstance();
		EasyMap params = new EasyMap();
		params.put("email", email);
		ws.callService(getActivity(), RouteEnum.UpdateEmail, params, new WebServicesCallbacks()
		{public void onWebResult(Context context, ServiceResultCode resultCode, RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
		{
			// Here the dialog is dismissed before the detach and route checks, so it closes even
			// when the rest of the callback is skipped.
			dialog.dismiss();
			
			if (getActivity() == null) return;
			if (route != RouteEnum.UpdateEmail) return;
			
			// Success is decided by the raw response text being exactly "true", not by a parsed
			// field.
			String result = resultJSon.getOriginalString();
			if (result != null && result.equals("true"))
			{
				toast(R.string.acc_email_change_success);
				// Passing false stores 1 at the invalid-email path, the same counter
				// AccountFragment reads to show its badge.
				setEmailCounter(false);
				back();
			}
			else
			{
				String message = resultJSon.getMessage(getActivity(), false);
				if (message == null) message = getActivity().getString(R.string.acc_email_change_error);
				new ErrorDialog(context, message, null);
			}
		}});
	}
	
	/**
	 * Maps the flag to a counter value: true becomes 0 and false becomes 1. Nothing happens
	 * without a main activity or a counters manager.
	 */
	private void setEmailCounter(boolean valid)
	{
		MainActivity mainActivity = getMainActivity();
		if (mainActivity != null)
		{
			CountersManager manager = mainActivity.getCountersManager();
			if (manager != null)
			{
				String counterPath = CountersManager.getInvalidEmailPath();
				manager.setCounterValue(counterPath, valid ? 0 : 1);
			}
		}
	}
	
	
	public String getShortCutName()
	{
		return null;
	}
	
	public boolean stackFragmentForBack()
	{
		return true;
	}
	
	public boolean keepInMemory()
	{
		return false;
	}
}
