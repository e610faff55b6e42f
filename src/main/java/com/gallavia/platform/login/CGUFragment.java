/*
 * Fetches the terms text from the Terms route and shows it as HTML in a WebView. Creating the view
 * calls restart, which shows a cancellable loading dialog and starts the web call with this
 * fragment as callback. onWebResult then either hands the reply to a background task that reads
 * its "html" string, or drops the dialog and shows an error view whose retry button calls restart
 * again. The loading dialog field is shared by all these paths and is set to null once it is
 * dismissed or cancelled, so later paths skip it.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;

public class CGUFragment extends MainFragment implements WebServices.WebServicesCallbacks {
    private final static String TAG = "CGUFragment";
    private View mView;
    /**
     * Current loading dialog, or null once it has been dismissed or cancelled; every result path
     * tests for null before dismissing.
     */
    LoadingDialog mLoadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_holder, container, false);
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
    public String getShortCutName() {
        return null;
    }

    @Override
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.cgu_actionbar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only once the view exists, because displayWebResult and displayError both
        // look up the viewHolder inside mView.
        restart();
    }

    /**
     * Each call, including retries from the error view, makes a fresh loading dialog and a new
     * request; cancelling the dialog clears the field and leaves the screen through back.
     */
    private void restart() {
        mLoadingDialog = new LoadingDialog(getActivity());
        mLoadingDialog.setCancellable(true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mLoadingDialog = null;
                back();
            }
        });
        mLoadingDialog.show();
        WebServices ws = WebServices.getInstance();
        // No parameters are sent; the reply arrives in onWebResult.
        ws.callService(getActivity(), new Route(Route.RouteEnum.Terms), null, this);
    }

    @Override
    public void onWebResult(Context context,
                            WebServices.ServiceResultCode resultCode,
                            Route.RouteEnum route,
                            CallerExtras callerExtras,
                            EZJson resultJSon) {
        // A reply that arrives after the fragment has left its activity is dropped, and the dialog
        // is left as it is.
        if (getActivity() == null) {
            return;
        }
        // Only the Terms route is handled; replies for other routes are ignored.
        if (route == Route.RouteEnum.Terms) {
            if (resultCode.isSuccess()) {
                /* All is well ^^ */
                asyncResult(resultJSon);
            } else {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                // The error text comes from the reply JSON and replaces the page content with a
                // view that offers a retry.
                String message = resultJSon.getMessage(context, true);
                displayError(message);
            }
        }
    }

    /**
     * Replaces whatever viewHolder holds, such as the error view or an earlier page, with a fresh
     * cgu_layout and loads the string into its WebView as UTF-8 text/html.
     */
    final void displayWebResult(String result) {
        /* First of all, test if we're still alive. */
        Context context = getActivity();
        if (context == null) {
            return;
        }
        /* Ok, now create the web-view */
        ViewGroup rootView = (ViewGroup)mView.findViewById(R.id.viewHolder);
        rootView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        View webView = inflater.inflate(R.layout.cgu_layout, rootView, false);

        rootView.addView(webView);
        ((WebView)webView.findViewById(R.id.cguView)).loadData(result, "text/html; charset=UTF-8", null);
    }


    private void displayError(String message) {
        ViewGroup root = (ViewGroup)mView.findViewById(R.id.viewHolder);
        root.removeAllViews();
        new ErrorView(getActivity(), root, message, new ErrorView.ErrorViewListener() {
            @Override
            public void onRetryPressed(ViewGroup parent, View view) {
                restart();
            }
        });
    }

    /**
     * The "html" field is read in doInBackground, and the UI is touched only in onPostExecute,
     * which runs on the main thread afterwards.
     */
    private void asyncResult(final EZJson resultJSon) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            String mHtmlContent;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The reply is cast to org.json's JSONObject to read the field; if the key is
                    // missing the exception is swallowed, mHtmlContent stays null, and that null
                    // is still passed to displayWebResult.
                    mHtmlContent = ((org.json.JSONObject) resultJSon).getString("html");
                } catch (JSONException e) {
                    // No HTML content in the answer
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                // The dialog is dismissed even when detached, but the page is built only while an
                // activity is attached.
                if (getActivity() != null) {
                    displayWebResult(mHtmlContent);
                }
            }
        };
        // The task is started through the New Relic instrumentation wrapper rather than by calling
        // execute on it directly.
        AsyncTaskInstrumentation.execute(task);
    }
}
