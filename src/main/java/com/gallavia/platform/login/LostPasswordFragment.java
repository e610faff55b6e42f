/*
 * Shows the lost-password form: an email field, a send button and an inline error area. A request
 * goes out from either the keyboard's send action or the button. This fragment receives the web
 * result itself and reports back to its host, which it casts to LoginActivity. A success that
 * carries no message returns to the sign-in form; any other outcome keeps the form open and shows
 * the message from the server.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.Channel;
import com.gallavia.platform.R;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

public class LostPasswordFragment extends BaseFragment implements WebServices.WebServicesCallbacks {

    private View            mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView has to be assigned before hideError, because hideError looks up the error
        // container through it.
        mView = inflater.inflate(R.layout.lost_password_layout, container, false);
        hideError();
        return mView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText emailView = (EditText)view.findViewById(R.id.emailView);
        // The email field takes focus and the soft keyboard is requested so the user can type
        // straight away.
        emailView.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(emailView, InputMethodManager.SHOW_IMPLICIT);

        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendEmail(emailView);
                }
                // Returning false lets the default editor action handling continue after the send.
                return false;
            }
        });

        Button button = (Button)view.findViewById(R.id.sendButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(emailView);
            }
        });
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
        return context.getString(R.string.lostpw_actionbar);
    }
    /**
     * The only local check is that the field is not empty. The waiting layout shown here is hidden
     * again in onWebResult, either through onPasswordLostFinished or through
     * requestShowWaiting(false).
     */
    private void sendEmail(EditText emailView) {
        hideError();
        String value = emailView.getText().toString();
        if (value.isEmpty()) {
            String errorText = this.getActivity().getString(R.string.lostpw_empty);
            showError(errorText);
        } else {
            LoginActivity loginActivity = (LoginActivity)getActivity();
            loginActivity.requestShowWaiting(true);
            WebServices webServices = WebServices.getInstance();
            EasyMap params = new EasyMap();
            params.put("email", value);
            // A channel id from Channel is sent together with the email.
            params.put("channelId", new Channel(loginActivity).getValue());
            webServices.callService(loginActivity, new Route(Route.RouteEnum.LostPassword), params, this);
        }
    }

    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson result) {
        // Nothing is done once the fragment is detached from its activity, for example if the user
        // left the screen before the reply came back.
        if (getActivity() != null) {
            String message = null;
            if (result != null) {
                message = result.getString("message");
                showError(message);
            }

            // Any "message" in the response is displayed and keeps the form open, even when
            // resultCode reports success. Only a success without a message moves back to sign-in.
            if (resultCode.isSuccess() && message == null) {
                LoginActivity loginActivity = (LoginActivity)getActivity();
                loginActivity.onPasswordLostFinished();
            } else {
                LoginActivity loginActivity = (LoginActivity)getActivity();
                loginActivity.requestShowWaiting(false);
            }
        }
    }

    private void showError(String message) {
        // A null message is ignored, so a response without "message" leaves the error area hidden.
        if (message != null) {
            TextView errorView = (TextView)mView.findViewById(R.id.errorView);
            errorView.setText(message);
            mView.findViewById(R.id.errorContainer).setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        // INVISIBLE, rather than GONE, keeps the error area's space reserved, so the layout does
        // not shift when an error appears.
        mView.findViewById(R.id.errorContainer).setVisibility(View.INVISIBLE);
    }
}
