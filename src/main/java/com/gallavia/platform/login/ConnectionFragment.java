/*
 * Login screen that reads a login and a password and passes them to
 * LoginActivity.onClickedOnConnect once both are non-empty. When the view is built it fills the
 * fields from the stored ConnectedUser, then from any values this fragment saved before going to
 * the lost-password screen, so the saved values win. A message set with forceErrorMessageAtStart
 * before the view exists is shown once by onCreateView and then cleared. The send key on the
 * password field and the connect button both go through connect, which shows at most one error
 * dialog per attempt.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.ErrorDialog;

public class ConnectionFragment extends BaseFragment {

    /**
     * Login and password captured when the user leaves for the lost-password screen; they stay in
     * the fragment so the fields can be refilled when the view is rebuilt.
     */
    private String mLogin;
    private String mPassword;
    private View mView;
    /** Error message to display as soon as the view is created. */
    private String mErrorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.connection_layout, container, false);

        // mView is set just above, so the mView check in showError passes here; clearing the
        // message makes it appear only once.
        if (mErrorMessage != null) {
            showError(mErrorMessage);
            mErrorMessage = null;
        }
        return mView;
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
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.connection_actionbar);
    }

    /**
     * Only stores the message; it is shown by the next onCreateView, not straight away.
     */
    void forceErrorMessageAtStart(String message) {
        mErrorMessage = message;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EZEditTextDeletable loginView = (EZEditTextDeletable)view.findViewById(R.id.loginView);
        final EditText passwordTextView = (EditText)view.findViewById(R.id.passwordTextView);
        passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the IME send action starts a connection attempt; returning false reports
                // the action as not consumed.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    connect(view);
                }
                return false;
            }
        });

        View lostPasswordView = view.findViewById(R.id.lostPasswordView);
        lostPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current field contents are saved before the activity takes over, so they
                // survive the view being recreated.
                mLogin = loginView.getText();
                mPassword = passwordTextView.getText().toString();

                // The cast requires this fragment to be hosted by LoginActivity.
                LoginActivity activity = (LoginActivity)getActivity();
                activity.onClickedOnLostPassword();
            }
        });

        Button connectButton = (Button)view.findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect(view);
            }
        });

        // Stored credentials are applied first; any values held in mLogin or mPassword below
        // overwrite them.
        ConnectedUser user = ConnectedUser.getInstance(getActivity());
        if (user != null) {
            String userName = user.getDisplayName();
            String password = user.getPassword();
            if (userName != null) {
                loginView.getEditText().setText(userName);
            }
            if (password != null) {
                EditText passwordView = (EditText) view.findViewById(R.id.passwordTextView);
                passwordView.setText(password);
            }
        }
        if (mPassword != null) {
            passwordTextView.setText(mPassword);
        }
        if (mLogin != null) {
            loginView.getEditText().setText(mLogin);
        }
    }

    /**
     * Checks run in order: an empty login shows its dialog and stops there, so the password is
     * checked only once the login is filled. Example: login "" with password "x" shows only the
     * no-login dialog; "a" with "x" calls onClickedOnConnect("a", "x"). Whitespace-only text is
     * not empty and passes.
     */
    private void connect(View view) {
        boolean passwordIsOk = false;
        boolean loginIsOk = false;
        final EZEditTextDeletable loginView = (EZEditTextDeletable)view.findViewById(R.id.loginView);
        String login = loginView.getText();
        if (login.isEmpty()) {
            // Closing the dialog moves focus back to the login field.
            new ErrorDialog(getActivity(), R.string.connect_no_login, new ErrorDialog.ErrorDialogListener() {
                @Override
                public void onDialogClose(boolean closeActivity) {
                    /* Last chance in case ... */
                    loginView.requestFocus();
                }
            });
        } else {
            loginIsOk = true;
        }

        if (loginIsOk) {
            final EditText passwordTextView = (EditText)view.findViewById(R.id.passwordTextView);
            String password = passwordTextView.getText().toString();
            if (password.isEmpty()) {
                new ErrorDialog(getActivity(), R.string.connect_no_password, new ErrorDialog.ErrorDialogListener() {
                    @Override
                    public void onDialogClose(boolean closeActivity) {
                        /* Last chance in case ... */
                        passwordTextView.requestFocus();
                    }
                });
            } else {
                passwordIsOk = true;
            }
            if (passwordIsOk) {
                LoginActivity activity = (LoginActivity)getActivity();
                // Guards against the fragment being detached when the key press or click arrives.
                if (activity != null) {
                    activity.onClickedOnConnect(login, password);
                }
            }
        }
    }

    /**
     * Shows an error dialog, with a generic network error message when none is given.
     */
    public void showError(String error) {

        // Does nothing when detached or before the view has been created; a null error falls back
        // to the generic network message.
        Context context = getActivity();
        if ((context != null) && (mView != null)) {

            final String errorMessage;
            if (error == null) {
                errorMessage = context.getString(R.string.error_network_unknown);
            } else {
                errorMessage = error;
            }
            new ErrorDialog(context, errorMessage, null);
        }
    }
}
