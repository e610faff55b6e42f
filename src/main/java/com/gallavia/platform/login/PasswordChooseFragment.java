/*
 * Lets the user enter a new password during login, check it locally and send it to the server. The
 * save button and the keyboard's send key both run checkAndSendPassword, and each edit runs
 * updateErrors. Local rules come from Strings.isPassword. A failed local check or a server refusal
 * sets mHasMadeError, and from then on every edit re-checks the text and rebuilds the inline error
 * list. On server success the password is stored on ConnectedUser and control passes to
 * LoginActivity.onPasswordChosen, so the host activity must be a LoginActivity.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.Strings;
import com.gallavia.platform.ui.EZButton;
import com.gallavia.platform.ui.EZCheckBox;
import com.gallavia.platform.ui.EZEditText;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment to choose a password, on the login screen
 */
public class PasswordChooseFragment
		extends BaseFragment
{
	EZButton mBtnSave;
	EZEditText mEditTextPassword;
	EZCheckBox mCbShowPassword;
	EZTextView mTvShowPassword;

	/**
	 * Stays false until the first failed save, so no error list appears while the user types a
	 * first attempt; nothing in this class sets it back to false.
	 */
	boolean mHasMadeError = false;
	ViewGroup mViewGroupErrorContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_password_choose, container, false);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mEditTextPassword = (EZEditText)view.findViewById(R.id.et_password);
		mViewGroupErrorContainer = (ViewGroup)view.findViewById(R.id.vg_error_container);
		mBtnSave = (EZButton)view.findViewById(R.id.btn_save);
		mCbShowPassword = (EZCheckBox)view.findViewById(R.id.cb_show_password);
		mTvShowPassword = (EZTextView)view.findViewById(R.id.tv_show_password);

		mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The keyboard's send key acts as a tap on save; returning false leaves the event
				// to the default editor handling as well.
				if (actionId == EditorInfo.IME_ACTION_SEND)
					mBtnSave.performClick();
				return false;
			}
		});

		mEditTextPassword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs on every edit, but updateErrors does nothing until a save has failed once.
				updateErrors(s.toString());
			}
		});

		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				checkAndSendPassword();
			}
		});

		mCbShowPassword.setListener(new EZCheckBox.EZCheckBoxListener() {
			@Override
			public void onCheckChanged(boolean isChecked)
			{
				mEditTextPassword.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// Changing the input type can move the cursor, so it is put back at the end of the
				// text.
				mEditTextPassword.setSelection(mEditTextPassword.getText().length());
			}
		});

		mTvShowPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the label toggles the checkbox, which fires the listener above and
				// switches the masking.
				mCbShowPassword.performClick();
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean keepInMemory()
	{
		return false;
	}

	@Override
	public boolean stackFragmentForBack()
	{
		return false;
	}

	@Override
	public String getDisplayTitle(Context context)
	{
		return context.getString(R.string.common_password);
	}

	//-----------------------------------------------------------------

	/** Checks the password locally, then sends it to the server if it is valid */
	private void checkAndSendPassword()
	{
		String pwd = mEditTextPassword.getText().toString();
		// The result is a list of error messages; null or empty means the password meets every
		// local rule.
		ArrayList<String> pwdErrors = Strings.isPassword(getActivity(), pwd);

		if (pwdErrors != null && pwdErrors.size() > 0)
		{
			mHasMadeError = true;
			updateErrors(pwd);
			// The dialog shows only the first message; updateErrors has already listed all of them
			// inline.
			new ErrorDialog(getActivity(), pwdErrors.get(0), new ErrorDialog.ErrorDialogListener() {
				@Override
				public void onDialogClose(boolean validate)
				{
					mEditTextPassword.requestFocus();
				}
			});
		}
		else
		{
			// ok, call the web service
			((LoginActivity)getActivity()).requestShowWaiting(true);

			EasyMap params = new EasyMap();
			params.put("passwordNew", pwd);

			WebServices.getInstance().callService(getContext(), Route.RouteEnum.Password, params, new WebServices.WebServicesCallbacks()
			{
				@Override
				public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
				{
					// The reply can arrive after the fragment is detached; getActivity() is then
					// null and the whole result is dropped, including hiding the waiting
					// indicator.
					if (getActivity() != null)
					{
						// Success needs all three checks: a successful transport, valid JSON and a
						// success flag from the server.
						if (resultCode.isSuccess() && resultJSon.isValid() && resultJSon.serverSuccess())
						{
							ConnectedUser.getInstance(getActivity()).setPassword(getActivity(), pwd);
							((LoginActivity)getActivity()).onPasswordChosen();
						}
						else
						{
							// error
							mHasMadeError = true;
							// When the reply is not valid JSON, or has no errors array, no message
							// is shown and only the waiting indicator is cleared.
							if (resultJSon.isValid())
							{
								JSONArray jsRet = resultJSon.getJSONArray("errors");
								if (jsRet != null)
								{
									ArrayList<String> messages = new ArrayList<>();
									for (int iJson = 0; iJson < jsRet.length(); iJson++)
									{
										try
										{
											// Entries that cannot be read as strings are skipped,
											// so one bad entry does not hide the others.
											String sError = jsRet.getString(iJson);
											messages.add(sError);
										}
										catch (JSONException e)
										{
										}
									}

									if (messages.size() > 0)
									{
										// Server messages replace the inline list; since
										// mHasMadeError is now set, the next edit replaces them
										// again with the local check results.
										showErrorsInternal(messages);
										new ErrorDialog(getActivity(), messages.get(0), new ErrorDialog.ErrorDialogListener() {
											@Override
											public void onDialogClose(boolean validate)
											{
												mEditTextPassword.requestFocus();
											}
										});
									}
								}
							}
						}

						((LoginActivity)getActivity()).requestShowWaiting(false);
					}
				}
			});
		}
	}

	/**
	 * For example, after a save fails on a short password, each typed character re-runs the local
	 * check; once the check returns no errors, showErrorsInternal hides the container.
	 */
	private void updateErrors(@NonNull String passwordValue)
	{
		if (mHasMadeError)
		{
			ArrayList<String> pwdErrors = Strings.isPassword(getActivity(), passwordValue);
			showErrorsInternal(pwdErrors);
		}
	}

	/**
	 * Rebuilds the error container from scratch, one red block per message in list order; a null
	 * or empty list leaves it empty and sets it to GONE.
	 */
	private void showErrorsInternal(ArrayList<String> errorsList)
	{
		// clear all existing errors
		mViewGroupErrorContainer.removeAllViews();

		if (errorsList != null && errorsList.size() > 0)
		{
			for (String error : errorsList)
			{
				// Inflated with the container as parent so its layout params apply, but not
				// attached until addView below.
				LinearLayout errorView = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.red_error_block, mViewGroupErrorContainer, false);

				EZTextView errorTV = (EZTextView)errorView.findViewById(R.id.errorView);
				errorTV.setText(error);

				// Inserting at the current child count appends, so blocks keep the order of the
				// list.
				mViewGroupErrorContainer.addView(errorView, mViewGroupErrorContainer.getChildCount());
			}

			mViewGroupErrorContainer.setVisibility(View.VISIBLE);
		}
		else
			mViewGroupErrorContainer.setVisibility(View.GONE);
	}
}
