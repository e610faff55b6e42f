/*
 * Wraps a title-less dialog with a transparent background showing the loading layout, which holds
 * a spinner and a progress bar; setProgress switches between the two.
 */
package com.gallavia.platform.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;

public class LoadingDialog {
    private Dialog mDialog;

    public LoadingDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.setContentView(R.layout.loading_dialog);
        // Not cancelable until setCancellable says otherwise, so by default the back key does not
        // close it.
        mDialog.setCancelable(false);
    }

    public void setCancellable(boolean cancellable, DialogInterface.OnCancelListener cancelListener) {
        mDialog.setCancelable(cancellable);
        mDialog.setOnCancelListener(cancelListener);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void setProgress(@Nullable Long progress, @Nullable Long max) {
        if (mDialog != null) {
            ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.pb_loading);
            ProgressBar progressBarProgress = (ProgressBar) mDialog.findViewById(R.id.pb_loading_progress);
            // A null progress shows the plain spinner. A non-null progress shows the bar instead,
            // and the bar turns indeterminate when max is null or smaller than progress.
            if (progress != null) {
                progressBarProgress.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (max == null || progress > max) {
                    progressBarProgress.setIndeterminate(true);
                } else {
                    // Scale values down so they fit into the int range used by ProgressBar
                    Long progressInt = progress >> 8;
                    Long maxInt = max >> 8;
                    Log.d("onProgress", "Progress " + progressInt + " out of " + maxInt + " (" + ((int)((float) progressInt / maxInt.longValue() * 100.0F)) + "%)");
                    progressBarProgress.setIndeterminate(false);
                    progressBarProgress.setProgress(progressInt.intValue());
                    progressBarProgress.setMax(maxInt.intValue());
                }
            } else {
                progressBarProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            mDialog.onContentChanged();
        }
    }
}
