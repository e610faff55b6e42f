package com.gallavia.platform.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.gallavia.platform.Log;
import com.gallavia.platform.R;

/**
 * Message dialog with an OK button. Building an instance shows the dialog at once; no reference to
 * the dialog is kept.
 */
public class ErrorDialog
{
    private static final String TAG = "ErrorDialog";

    /**
     * Listener
     */
    public interface ErrorDialogListener
    {
        /**
         * Dialog closed, called once.
         *
         * @param validate true if closed with the OK button, false if cancelled (back key or touch outside)
         */
        void onDialogClose(boolean validate);
    }

    /**
     * Constructor from a message
     *
     * @param context  Activity context
     * @param message  Message to display
     * @param listener Listener told when the dialog is closed (optional)
     */
    public ErrorDialog(Context context, String message, @Nullable ErrorDialogListener listener)
    {
        show(context, message, listener);
    }

    /**
     * Constructor from a string resource
     *
     * @param context      Activity context
     * @param messageResId Message to display
     * @param listener     Listener told when the dialog is closed (optional)
     */
    public ErrorDialog(Context context, int messageResId, @Nullable ErrorDialogListener listener)
    {
        show(context, (context != null) ? context.getString(messageResId) : null, listener);
    }

    private void show(Context context, String message, @Nullable final ErrorDialogListener listener)
    {
        // A detached fragment gives a null context: nothing can be shown.
        if (context == null)
        {
            Log.w(TAG, "No context to show : " + message);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.common_ok_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The dismiss listener is cleared first so that OK is not also reported as a cancel.
                        ((AlertDialog) dialog).setOnDismissListener(null);
                        if (listener != null)
                        {
                            listener.onDialogClose(true);
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        // Reached by every closing except the OK button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (listener != null)
                {
                    listener.onDialogClose(false);
                }
            }
        });
        dialog.show();
    }
}
