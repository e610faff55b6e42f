/*
 * Shows a cancellable alert dialog as soon as an instance is constructed, with its body taken from
 * a string resource id. The positive button first calls the optional listener's onAccept and then
 * asks the activity to open the purchase screen for the given reason and user. The negative button
 * and a back-press or outside-touch cancel both report onDismiss, and nothing else. Both public
 * constructors chain to the private empty one, store the body id and then call showPopup, so that
 * field is set before the builder reads it.
 */
package com.gallavia.platform.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.User;

public class PaidFeaturePopup
{
	/**
	 * Read by showPopup when it builds the dialog, so each constructor assigns it before calling
	 * showPopup.
	 */
	private int mBodyResId;


	private PaidFeaturePopup() {
	}

	/**
	 * Constructor
	 * @param activity
	 * @param reason
	 * @param bodyRestId
	 * @param optionaUser (optional)
	 */
	public PaidFeaturePopup(final MainActivity activity, PurchaseFragment.PurchaseReason reason, int bodyRestId, User optionaUser) {
		this();
		mBodyResId = bodyRestId;
		showPopup(activity, reason, optionaUser);
	}

	public interface PaidFeaturePopupListener {
		void onDismiss(DialogInterface dialog);
		void onAccept(DialogInterface dialog);
	}

	/**
	 * Constructor
	 * @param activity
	 * @param reason
	 * @param bodyRestId
	 * @param optionaUser (optional)
	 */
	public PaidFeaturePopup(final MainActivity activity, PurchaseFragment.PurchaseReason reason, int bodyRestId, User optionaUser, @Nullable PaidFeaturePopupListener dismissListener) {
		this();
		mBodyResId = bodyRestId;
		showPopup(activity, reason, optionaUser, dismissListener);
	}

	/**
	 * Show the popup to user
	 * @param activity
	 * @param reason
	 * @param user
	 */
	private void showPopup(final MainActivity activity, final PurchaseFragment.PurchaseReason reason, final User user) {
		// Passes a null listener, so every callback check below is skipped and accepting still
		// opens the purchase screen.
		showPopup(activity, reason, user, null);
	}
	private void showPopup(final MainActivity activity, final PurchaseFragment.PurchaseReason reason, final User user, @Nullable final PaidFeaturePopupListener dismissListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(mBodyResId)
				.setCancelable(true)
				.setPositiveButton(R.string.pay_popup_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (dismissListener != null) {
							dismissListener.onAccept(dialog);
						}
						// Runs after onAccept, so the listener learns of the acceptance before the
						// purchase screen is started.
						activity.startPurchaseFragment(reason, user);
					}
				})
				.setNegativeButton(R.string.common_cancel_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (dismissListener != null) {
							dismissListener.onDismiss(dialog);
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){

					// Because the dialog is cancellable, backing out or touching outside routes
					// here, and the listener sees the same onDismiss as with the cancel button.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (dismissListener != null) {
							dismissListener.onDismiss(dialog);
						}
					}
				});
		final android.app.AlertDialog alert = builder.create();
		alert.show();
	}
}
