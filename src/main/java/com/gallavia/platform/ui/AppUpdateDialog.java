/*
 * Shows an app-update prompt through a lazily created shared instance, at most one at a time from
 * this class. The shown dialog lives in mDialog; the update button and the cancel listener both
 * clear it before acting, so a later call can build a new one. Both handlers look up the
 * foreground activity from the EasyApp application when they run, not the one the dialog was built
 * on.
 */
package com.gallavia.platform.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gallavia.platform.EasyApp;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;

public class AppUpdateDialog {

    private static final String TAG = AppUpdateDialog.class.getName();
    private static AppUpdateDialog sInstance;

    public static AppUpdateDialog getInstance() {
        if (sInstance == null) {
            synchronized (AppUpdateDialog.class) {
                if (sInstance == null) {
                    sInstance = new AppUpdateDialog();
                }
            }
        }
        return sInstance;
    }

    Dialog mDialog;

    /**
     * Shows a popup asking the user to update the app, unless one is already showing.
     * Updating opens the store page; both updating and cancelling finish the current activity.
     */
    public void showPopupIfNeeded(Context context) {
        // The application context must be an EasyApp, or this cast throws; the foreground activity
        // it reports replaces the given context, since an AlertDialog needs an Activity to attach
        // to.
        Context curActivity = ((EasyApp) context.getApplicationContext()).getCurrentActivity();
        if (curActivity != null) {
            context = curActivity;
        }
        if (context instanceof Activity) {
            // && binds tighter than ||: this shows when no dialog exists yet or the last one is no
            // longer showing.
            if (mDialog == null || !mDialog.isShowing() && context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_update_title);
                builder.setMessage(R.string.app_update_message);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.app_update_button_update,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Read through mDialog before it is cleared on the next line,
                                // which would otherwise give a null reference.
                                Activity activity = ((EasyApp) mDialog.getContext().getApplicationContext())
                                        .getCurrentActivity();
                                mDialog = null;
                                if (activity != null) {
                                    // Go to the update URL in google market
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                        }
                );

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        Activity activity = ((EasyApp) mDialog.getContext().getApplicationContext())
                                .getCurrentActivity();
                        mDialog = null;
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });

                // mDialog is assigned before show() so that a later call while it is up sees it as
                // showing and does nothing.
                mDialog = builder.create();
                mDialog.show();
            }
        } else {
            Log.d(TAG, "Wanted to show popup but got no Activity context to use");
        }
    }

}
