/*
 * Shows and saves the signed-in user's notification settings, which are fetched from the
 * Notifications route when the view is created. A successful response replaces the holder content
 * with the notifications layout, and readJson then fills it: one row per category with mail and
 * mobile toggles, an optional emails-per-day slider and a reset-counters checkbox. The toggles
 * change the NotifPref objects in mItems directly, so createSaveParams reads the current choices
 * from them when Send posts to SaveNotifications. A failed load shows an error view whose retry
 * button runs the whole fetch again.
 */
package com.gallavia.platform.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallavia.platform.MainFragment;
import com.gallavia.platform.R;
import com.gallavia.platform.account.NotificationPrefs.NotifPref;
import com.gallavia.platform.criteria.Criteria;
import com.gallavia.platform.criteria.Criteria.SelectType;
import com.gallavia.platform.criteria.CriteriaValue;
import com.gallavia.platform.ui.EZCheckBox;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.platform.ui.ErrorDialog;
import com.gallavia.platform.ui.ErrorView;
import com.gallavia.platform.ui.Form;
import com.gallavia.platform.ui.FormSlider;
import com.gallavia.platform.ui.LoadingDialog;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.Route.RouteEnum;
import com.gallavia.webservices.WebServices;
import com.gallavia.webservices.WebServices.ServiceResultCode;
import com.gallavia.webservices.WebServices.WebServicesCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationsFragment extends MainFragment {
	private View                              mView = null;
	/**
	 * Starts true and is replaced only when the response has "notificationCountParams";
	 * createSaveParams later copies the checkbox state back into it.
	 */
	private boolean                           mResetCountersPref = true;
	private ArrayList<NotifPref>              mItems = new ArrayList<NotifPref>();
	/**
	 * Stays null when the response has no "emailPerDay" object, and then no slider and no counter
	 * parameter are produced.
	 */
	private Criteria                          mMailPerDayCriteria;


	//////////////////////////////
	//        Life cycle        //
	//////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_holder, container, false);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Each time the view is created it starts a new fetch, because the fragment is not kept in
		// memory.
		retry();
	}

	private void retry() {
		//Start loading
		final LoadingDialog dialog = new LoadingDialog(getActivity());

		// Cancelling the spinner leaves the screen rather than showing a half-filled form.
		dialog.setCancellable(true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				back();
			}
		});

		dialog.show();

		WebServices ws = WebServices.getInstance();
		ws.callService(getActivity(), Route.RouteEnum.Notifications, null, new WebServicesCallbacks() {
			@Override
			public void onWebResult(Context context,
					ServiceResultCode resultCode, RouteEnum route,
					CallerExtras callerExtras, EZJson resultJSon) {
				// A result that arrives after the fragment has lost its activity is dropped, and
				// so is one for another route.
				if (getActivity() != null && route == RouteEnum.Notifications) {
					dialog.dismiss();

					if (resultCode.isSuccess() && resultJSon.isValid()) {
						// The notifications layout must be inflated before readJson, because the
						// display methods look up containerView, sliderView, resetView and
						// sendButton inside it.
						inflateNotificationView();
						readJson(resultJSon);
					} else {
						String message = resultJSon.getMessage(getActivity(), true);

						inflateErrorView(message);
					}
				}
			}
		});
	}

	@Override
	public boolean stackFragmentForBack() {
		return true;
	}

	@Override
	public String getShortCutName() {
		return null;
	}

	@Override
	public boolean keepInMemory() {
		return false;
	}

	/**
	 * Fills the fields from the response, then draws every part of the form; it runs only after a
	 * successful fetch.
	 */
	private void readJson(EZJson json) {
		mItems = NotificationPrefs.getInstance().buildFromJson(json);

		//
		//Emails per day
		//
		JSONObject mailPerDay = EZJson.getJSONObject(json, "emailPerDay");
		if (mailPerDay != null) {
			String title = getActivity().getString(R.string.acc_notif_frequency_slider);
			mMailPerDayCriteria = new Criteria(1, title, SelectType.SLIDER);
			// Each key is a number used as both the value id and its label, mapped to whether it
			// is selected; for {"10": false, "5": true}, ids 10 and 5 are added and only 5 is
			// selected. A key that is not an integer makes Integer.parseInt throw.
			Iterator<String> keys = mailPerDay.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				CriteriaValue criteriaValue = new CriteriaValue(Integer.parseInt(key), key);
				boolean selected = EZJson.getBooleanValue(mailPerDay, key, false);
				criteriaValue.setSelected(selected);
				mMailPerDayCriteria.addValue(criteriaValue);
			}

			//Sort values
			ArrayList<CriteriaValue> values = mMailPerDayCriteria.getValues();
			// Orders the list returned by getValues by ascending id, so ids 10, 1, 5 become 1, 5,
			// 10.
			Collections.sort(values, new Comparator<CriteriaValue>() {
				@Override
				public int compare(CriteriaValue lhs, CriteriaValue rhs) {
					return lhs.getId() - rhs.getId();
				}
			});
		}

		//
		//Reset counters on connection
		//
		JSONObject notificationCountParams = EZJson.getJSONObject(json, "notificationCountParams");
		if (notificationCountParams != null) {
			int value = EZJson.getIntValue(notificationCountParams, "reset_on_connect", 0);
			// Any nonzero value turns the option on, so 2 gives true and 0 gives false.
			mResetCountersPref = value == 0? false : true;
		}

		displayItems();
		displaySlider();
		displayResetCounters();
		displaySendButton();
	}

	/**
	 * Adds one row per category to containerView; because the layout was just inflated, the
	 * container starts empty. When there are no categories, the section title and the container
	 * are hidden.
	 */
	private void displayItems() {
		int visibility = View.VISIBLE;
		boolean emptyContainer = true;
		ViewGroup containerView = (ViewGroup) mView.findViewById(R.id.containerView);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for(final NotifPref item: mItems) {
			View view = inflater.inflate(R.layout.account_notifications_item, containerView, false);
			TextView labelView = (TextView) view.findViewById(R.id.labelView);
			labelView.setText(item.getLabel());
			final EZTextView mailView = (EZTextView) view.findViewById(R.id.mailView);
			colorItem(mailView, item.isActiveMail());
			mailView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored state on the shared NotifPref, so the later save sends what
					// the user last saw.
					boolean activeMail = item.isActiveMail()? false : true;
					item.setActiveMail(activeMail);
					colorItem(mailView, activeMail);
				}
			});
			final EZTextView mobileView = (EZTextView) view.findViewById(R.id.mobileView);
			colorItem(mobileView, item.isActiveMobile());
			mobileView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean activeMobile = item.isActiveMobile()? false : true;
					item.setActiveMobile(activeMobile);
					colorItem(mobileView, activeMobile);
				}
			});
			containerView.addView(view);
			emptyContainer = false;
		}

		if (emptyContainer) {
			visibility = View.GONE;
		}
		mView.findViewById(R.id.containerTitleView).setVisibility(visibility);
		containerView.setVisibility(visibility);
	}

	private void displaySlider() {
		if (mMailPerDayCriteria != null) {
			FormSlider sliderView = (FormSlider) mView.findViewById(R.id.sliderView);
			sliderView.inflateSlider(null, mMailPerDayCriteria, Form.FormType.Normal);
		}
	}

	private void displayResetCounters() {
		EZCheckBox resetView = (EZCheckBox) mView.findViewById(R.id.resetView);
		resetView.setChecked(mResetCountersPref);
	}

	/**
	 * Shows a channel's state only by text colour: "default-color" when it is on, the box border
	 * colour when it is off.
	 */
	private void colorItem(EZTextView textView, boolean active) {
		if (active) {
			textView.setTextColorName("default-color");
		} else {
			textView.setTextColorName("default-box-border-color");
		}
	}

	private void displaySendButton() {
		Button sendButton = (Button) mView.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Start loading
				final LoadingDialog dialog = new LoadingDialog(getActivity());

				dialog.setCancellable(true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						back();
					}
				});

				dialog.show();

				WebServices ws = WebServices.getInstance();

				//Create the save parameters
				EasyMap params = createSaveParams();
				ws.callService(getActivity(), Route.RouteEnum.SaveNotifications, params, new WebServicesCallbacks() {
					@Override
					public void onWebResult(Context context,
							ServiceResultCode resultCode, RouteEnum route,
							CallerExtras callerExtras, EZJson resultJSon) {
						if (getActivity() != null && route == RouteEnum.SaveNotifications) {
							dialog.dismiss();

							// The save counts as done only when the call succeeds, the JSON is
							// valid and its "result" flag is true; if the flag is false, the
							// server message is shown, or the generic failure text when there is
							// none.
							if (resultCode.isSuccess() && resultJSon.isValid()) {
								boolean result = EZJson.getBooleanValue(resultJSon, "result", false);

								if (result) {
									toast(R.string.acc_notif_success);
									back();
								} else {
									String message = resultJSon.getMessage(getActivity(), false);
									if (message == null) {
										message = getString(R.string.acc_notif_fail);
									}
									new ErrorDialog(context, message, null);
								}
							} else {
								String message = resultJSon.getMessage(getActivity(), true);
								new ErrorDialog(context, message, null);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the form body: for every category, a key of the form notification[key][email] and one
	 * of the form notification[key][mobile], with "1" when that channel is on, plus
	 * notification[resetOnConnect] set to "1" or "0".
	 */
	private EasyMap createSaveParams() {
		EasyMap params = new EasyMap();

		//Categories
		for(NotifPref item: mItems) {
			String itemKey = item.getKey();

			String paramKey = "notification[" + itemKey + "][email]";
			String value = item.isActiveMail()? "1" : "";
			params.put(paramKey, value);

			paramKey = "notification[" + itemKey + "][mobile]";
			value = item.isActiveMobile()? "1" : "";
			params.put(paramKey, value);
		}

		//Reset on connect
		EZCheckBox resetView = (EZCheckBox) mView.findViewById(R.id.resetView);
		// The checkbox is read here, at save time, so what the user ticked overrides the value
		// loaded from the server.
		mResetCountersPref = resetView.isChecked();
		String paramKey = "notification[resetOnConnect]";
		params.put(paramKey, mResetCountersPref? "1" : "0");

		//Emails per day
		paramKey = "notification[counter]";
		if (mMailPerDayCriteria != null) {
			ArrayList<CriteriaValue> values = mMailPerDayCriteria.getSelectedValues();
			// The counter is sent only when a slider value is selected, and only the first
			// selected id is used; for example, a selected id 5 sends notification[counter]=5.
			if (values.size() > 0) {
				int value = values.get(0).getId();
				params.put(paramKey, value);
			}
		}

		return params;
	}

	private void inflateNotificationView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		ViewGroup viewHolder = (ViewGroup) mView.findViewById(R.id.viewHolder);
		// Clearing the holder first means a retry replaces an earlier error view instead of
		// stacking a second layout under it.
		viewHolder.removeAllViews();

		View view = inflater.inflate(R.layout.account_notifications, viewHolder, false);

		viewHolder.addView(view);
	}

	private void inflateErrorView(String message) {
		ViewGroup viewHolder = (ViewGroup) mView.findViewById(R.id.viewHolder);
		viewHolder.removeAllViews();

		// Retry only triggers a fresh fetch, which replaces this error view once it succeeds or
		// fails.
		new ErrorView(getActivity(), viewHolder, message, new ErrorView.ErrorViewListener() {
			@Override
			public void onRetryPressed(ViewGroup parent, View errorView) {
				retry();
			}
		});
	}
}
