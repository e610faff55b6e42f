/*
 * Subscription step where the user writes a description. Pressing next sends the text to the
 * Welcome route only when EditTextTools.checkMessageLength accepts it with the bounds below, and
 * then shows the waiting indicator. onWebResult hides the indicator and either calls
 * onDescriptionDone or shows the error as a toast.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.EditTextTools;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

public class DescriptionFragment extends BaseFragment implements WebServices.WebServicesCallbacks {

    private View mView;
    /**
     * Bounds handed to checkMessageLength; whether they are inclusive is decided there.
     */
    private static final int MINIMUM_LENGTH = 51;
    private static final int MAXIMUM_LENGTH = 999;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.subscription_description_layout, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View buttonNext = view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity activity = (LoginActivity) getActivity();
                if (activity != null) {
                    // The waiting indicator is shown only when a request actually went out; a
                    // failed length check leaves it hidden.
                    if (sendMessage()) {
                        activity.requestShowWaiting(true);
                    }
                }
            }
        });
    }

    @Override
    public boolean stackFragmentForBack() {
        return false;
    }

    @Override
    public boolean keepInMemory() {
        return false;
    }

    @Override
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.subscription_description_actionbar);
    }

    private boolean sendMessage() {
        EditText editText = (EditText)mView.findViewById(R.id.editText);
        // The text is read before the length check and sent unchanged, without trimming.
        String message = editText.getText().toString();
        boolean messageSent = false;
        if (EditTextTools.checkMessageLength(
                getActivity(),
                editText,
                MINIMUM_LENGTH,
                MAXIMUM_LENGTH)) {
            WebServices ws = WebServices.getInstance();
            EasyMap params = new EasyMap();
            params.put("message", message);
            ws.callService(getActivity(), Route.RouteEnum.Welcome, params, this);
            messageSent = true;
        }
        return messageSent;
    }

    @Override
    public void onWebResult(Context context,
                            WebServices.ServiceResultCode resultCode,
                            Route.RouteEnum route,
                            CallerExtras callerExtras,
                            EZJson resultJSon) {
        // Any reply hides the waiting indicator first, even one for another route.
        LoginActivity activity = (LoginActivity)getActivity();
        if (activity != null) {
            activity.requestShowWaiting(false);

            if (route == Route.RouteEnum.Welcome) {
                // Success needs both a success code and a "text" key in the reply; otherwise the
                // error is shown as a toast and the user can press next again.
                if (resultCode.isSuccess() &&
                        resultJSon.has("text")) {
                    activity.onDescriptionDone();
                } else {
                    WebServices.toastError(activity, resultJSon);
                }
            }
        }
    }
}
