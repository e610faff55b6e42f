/*
 * Shows a screen for reporting another user for abuse, and blocks that user once the server
 * accepts the report. setUser must be called before the view is created; without a user the screen
 * shows an error and closes. Pressing the report button sends the chosen reason to the Abuse route
 * with a loading dialog shown. onWebResult then closes the screen and blocks the user on success,
 * or shows the server's error.
 */
package com.gallavia.platform.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.tools.MenuHelper;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

public class AbuseFragment extends MainFragment implements WebServices.WebServicesCallbacks, View.OnClickListener {


    /**
     * Set only through setUser; onCreateView reads it to decide whether to build the form.
     */
    private User mUser;

    /**
     * Assigned only when a user was set, so onClick relies on the form having been built.
     */
    RadioGroup mRadioGroup;

    View mView;

    LoadingDialog mLoadingDialog;

    /**
     * With no user, the toast and back press run only while the fragment is attached. The inflated
     * view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.abuse_layout, container, false);

        if(mUser == null) {
            if(isAdded()) {
                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        } else {

            TextView tvMessage = (TextView)mView.findViewById(R.id.tv_message);
            tvMessage.setText(String.format(getString(R.string.abuse_message), mUser.getPseudo()));

            mRadioGroup = (RadioGroup)mView.findViewById(R.id.rg_reason);
            mView.findViewById(R.id.btn_report).setOnClickListener(this);
        }

        return mView;
    }

    public void setUser(User user) {
        mUser = user;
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
    public String getDisplayTitle(Context ctx) {
        return ctx.getString(R.string.abuse_title);
    }

    @Override
    public boolean displayShortcuts() {
        return false;
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if(getActivity() == null) {
            return;
        }

        switch(v.getId())  {
            case R.id.btn_report:
                // With no selection the checked id is -1, findViewById returns null, and nothing
                // is sent.
                int checkedId = mRadioGroup.getCheckedRadioButtonId();
                RadioButton rbChecked = (RadioButton)mRadioGroup.findViewById(checkedId);
                if(rbChecked != null) {
                    mLoadingDialog = new LoadingDialog(getActivity());
                    mLoadingDialog.show();

                    // The reason code is the 1-based position of the checked button among all
                    // children of the group. For example, the third child gives type 3, so the
                    // layout order fixes the codes.
                    int type = mRadioGroup.indexOfChild(rbChecked) + 1;
                    EasyMap params = new EasyMap();
                    params.put("abuse[type]", type);
                    params.put("abuse[userIdTo]", mUser.getUserId());

                    WebServices.getInstance().callService(
                            getActivity(), Route.RouteEnum.Abuse, params, this);
                }
                break;
        }
    }

    @Override
    public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum routeEnum,
            CallerExtras callerExtras, EZJson resultJSon) {
        if(routeEnum == Route.RouteEnum.Abuse) {
            // Success needs a successful result code, a valid JSON reply and a true "text" value;
            // anything else is treated as an error.
            if(resultCode.isSuccess() && resultJSon.isValid() && resultJSon.getBoolean("text")) {
                if(isAdded()) {
                    // The screen is closed first and the user is then blocked, both only while the
                    // fragment is still attached.
                    getActivity().onBackPressed();
                    MenuHelper.blockUser(getActivity(), mUser);
                }

            } else {
                if(isAdded()) {
                    WebServices.toastError(getActivity(), resultJSon);
                }
            }

            // The dialog is dismissed for both outcomes, but only for the Abuse route, which is
            // the only route this fragment calls.
            if(mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        }
    }
}
