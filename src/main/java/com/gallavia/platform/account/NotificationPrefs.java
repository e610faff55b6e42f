package com.gallavia.platform.account;

import android.content.Context;

import com.gallavia.platform.Log;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the notification preferences last read, with the raw JSON kept in
 * Prefs as a fallback.
 */
public class NotificationPrefs
{
	private static final String TAG = "NotificationPrefs";
	private static NotificationPrefs sInstance = new NotificationPrefs();
	private ArrayList<NotifPref> mItems = new ArrayList<NotifPref>();
	/**
	 * Starting at 0 makes the first getPrefs call always go to the web service.
	 */
	private long mLastReadTime = 0;
	
	private NotificationPrefs() {
	}
	

	public static class NotifPref {
		private String mKey;
		private boolean mActiveMail;
		private boolean mActiveMobile;
		private String mLabel;

		private NotifPref(String key, String label, boolean activeMail, boolean activeMobile) {
			mKey = key;
			mLabel = label;
			mActiveMobile = activeMobile;
			mActiveMail = activeMail;
		}
		
		public String getKey() {
			return mKey;
		}
		
		public boolean isActiveMail() {
			return mActiveMail;
		}

		public void setActiveMail(boolean activeMail) {
			this.mActiveMail = activeMail;
		}
		
		public boolean isActiveMobile() {
			return mActiveMobile;
		}
		
		public void setActiveMobile(boolean activeMobile) {
			this.mActiveMobile = activeMobile;
		}
		
		public String getLabel() {
			return mLabel;
		}

		@Override
		public String toString() {
			return getKey() + ": mail " + isActiveMail() + ", mobile " + isActiveMobile();
		}
	}

	
	public static NotificationPrefs getInstance() {
		return sInstance;
	}
	
	
	public static interface NotifPrefListener {
		public void onPrefsRetrieved(ArrayList<NotifPref> prefs);
	}

	
	/**
	 * Retrieve the notification preferences from the server and return to the listener. Results are cached during 1 hour.
	 */
	public void getPrefs(Context context, NotifPrefListener listener) {
		getPrefs(context, false, listener);
	}
	
	
	/**
	 * Retrieve the notification preferences from the server and return to the listener. Results are cached during 1 hour.
	 */
	public void getPrefs(Context context, boolean forceRefresh, NotifPrefListener listener) {
		long now = new GregorianCalendar().getTimeInMillis();
		// 3600 * 1000 = 3,600,000 ms, one hour. Math.abs also forces a refresh when the clock was
		// set back by more than an hour.
		if (forceRefresh || Math.abs(now - mLastReadTime) > 3600 * 1000) {
			// read value from webservice and cache for 1 hour
			getFromWebService(context, listener);
		}
		else {
			// read value from memory
			notifyListener(listener);
		}
	}


	private void getFromWebService(Context context, final NotifPrefListener listener) {
		WebServices ws = WebServices.getInstance();
		ws.callService(context, Route.RouteEnum.Notifications, null, new WebServices.WebServicesCallbacks() {
			@Override
			public void onWebResult(Context context, WebServices.ServiceResultCode resultCode,
			        Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon) {
				// filter out unexpected route
				if (route != Route.RouteEnum.Notifications)
					return;
				
				// if webservice call is a success, we process data
				if (resultCode.isSuccess() && resultJSon.isValid()) {
					
					// interpret JSON content
					buildFromJson(resultJSon);

					// save to cache
					if (!mItems.isEmpty()) {
						// Only a non-empty result is saved, and only saving resets the read time.
						// After a failure or an empty reply, the next call asks the server again.
						saveToCache(context, resultJSon);
					}
					// if no data received, read from cache
					else  {
						// The cache holds JSON in the same format, so the same builder parses it.
						getFromCache(context);
					}
				}
				else {
					// if failure, read from cache
					getFromCache(context);
				}
				
				// notify listener
				notifyListener(listener);
			}
		});
	}

	
	public ArrayList<NotifPref> buildFromJson(JSONObject notificationParams) {
		// Clearing here means an empty reply with no cache leaves the list empty.
		mItems.clear();

		if (notificationParams != null) {
			JSONArray notificationArray = EZJson.getJSONArray(notificationParams, "notifications");
			if (notificationArray != null) {
				for (int iParam=0; iParam < notificationArray.length(); iParam++) {
					EZJson paramJson = EZJson.getEZJsonInArray(notificationArray, iParam);
					if (paramJson != null) {
						// check if at least info present
						String type = EZJson.getString(paramJson, "type");
						String label = EZJson.getString(paramJson, "label");
						JSONObject groupValues = EZJson.getJSONObject(paramJson, "values");
						// Entries missing type, label or values are skipped. Missing mail or
						// mobile flags default to false.
						if (type == null || label == null || groupValues == null) {
							continue;
						}
						
						boolean isActiveMail = EZJson.getBooleanValue(groupValues, "mail", false);
						boolean isActiveMobile = EZJson.getBooleanValue(groupValues, "mobile", false);
						
						mItems.add(new NotifPref(type, label, isActiveMail, isActiveMobile));
					}
				}
			}
		}
		
		// Returns the shared list itself, which the next build clears and refills.
		return mItems;
	}



	private void getFromCache(Context context) {
		JSONObject json = Prefs.getNotificationPrefs(context);
		if (json != null) {
			buildFromJson(json);
		}
	}

	
	private void saveToCache(Context context, JSONObject notificationParams) {
		Prefs.setNotificationPrefs(context, notificationParams);
		mLastReadTime = new GregorianCalendar().getTimeInMillis();
	}

	
	private void notifyListener(NotifPrefListener listener) {
		if (listener != null) {
			// Listeners get the shared list. After a failed call with no cache it still holds the
			// previous items.
			listener.onPrefsRetrieved(mItems);
		}
	}
	
	
	/**
	 * Utility to query the value of a notification from a ArrayList of preferences.
	 */
	public static boolean isPrefActiveOnMobile(ArrayList<NotifPref> prefs, String prefName, boolean defaultValue) {
		// The first matching key wins. defaultValue is returned when no key matches.
		for (NotifPref pref : prefs) {
			if (pref.getKey().equals(prefName)) {
				defaultValue = pref.isActiveMobile();
				break;
			}
		} 
		
		return defaultValue;
	}
	
	
	// Debug log for notifications preferences
	public void logPrefs() {
		for (NotifPref pref : mItems) {
			Log.i(TAG, pref.toString());
		}
	}
}
