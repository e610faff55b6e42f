/*
 * Checks that Play Services is usable and registers the device for push messaging, then reports
 * the registration id to the backend. registerForGCM first reads the cached id from Prefs and
 * treats it as missing when none is stored or when it was saved under a different app version
 * code. When it is missing, a background task registers with the sender id from resources, and
 * onPostExecute sends the id on the PairDevice route. The id is stored in Prefs, with the current
 * version code, only after a successful reply, so a failed send leads to a new registration on the
 * next call.
 */
package com.gallavia.platform.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gallavia.platform.BgTask;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GooglePlayServicesHelper
{
    /**
     * Created lazily once by getInstance with double-checked locking; the helper holds no other
     * state.
     */
    private static GooglePlayServicesHelper sInstance;
    private static final String TAG = "GPlayServicesHelp";

    private GooglePlayServicesHelper()
    {

    }

    public static GooglePlayServicesHelper getInstance()
    {
        if (sInstance == null)
        {
            synchronized (GooglePlayServicesHelper.class)
            {
                if (sInstance == null)
                {
                    sInstance = new GooglePlayServicesHelper();
                }
            }
        }

        return sInstance;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices(Activity activity, int requestCodeForActivityResult)
    {
        Context context = (Context)activity;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false; a user-recoverable one also shows the error
        // dialog, whose result comes back to the activity under the given request code.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, requestCodeForActivityResult).show();
            } else
            {
                Log.e(TAG, "This device is not supported");
            }
            return false;
        }
        return true;
    }

    public void registerForGCM(Context context)
    {
        String registrationId = getCachedRegistrationId(context);

        // getCachedRegistrationId returns an empty string for a missing or stale id, and the empty
        // string triggers a new registration here.
        if (registrationId == null || registrationId.isEmpty())
        {
            BgTask bgTask = new BgTask()
            {
                private String mRegistrationId;
                private String mSenderId;

                @Override
                protected void doInBackground()
                {
                    // Registration blocks on the network, which is why it runs in the task's
                    // background step.
                    GoogleCloudMessaging gcmObject = GoogleCloudMessaging.getInstance(context);
                    if (gcmObject != null)
                    {
                        mSenderId = context.getString(R.string.pf_gcm_sender_id);
                        // A missing sender id leaves the registration id null, and onPostExecute
                        // then logs the warning.
                        if (mSenderId != null && !mSenderId.isEmpty())
                        {
                            try
                            {
                                mRegistrationId = gcmObject.register(mSenderId);
                            }
                            catch (IOException e)
                            {
                                // A failed registration only prints the stack trace; nothing
                                // retries until registerForGCM is called again.
                                mRegistrationId = null;
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            mRegistrationId = null;
                        }
                    }
                }

                @Override
                protected void onPostExecute()
                {
                    // A registration id obtained here is sent to the backend. A missing sender id,
                    // or a null messaging instance, which leaves the sender id unset, logs a
                    // warning. An IO failure with a valid sender id does nothing.
                    if (mRegistrationId != null && !mRegistrationId.isEmpty())
                    {
                        sendRegistrationIdToBackend(context, mRegistrationId);
                    }
                    else if (mSenderId == null || mSenderId.isEmpty())
                    {
                        String error = "No GCM Sender Id, override pf_gcm_sender_id string";
                        Log.w(TAG, error);
                    }
                }
            };

            bgTask.execute();
        }
    }

    private String getCachedRegistrationId(Context context)
    {
        String registrationId = Prefs.getGooglePlayServicesRegId(context);

        if (registrationId == null)
        {
            Log.w(TAG, "Registration not found");
            registrationId = "";
        }
        else
        {
            int registeredVersion = Prefs.getGooglePlayServicesRegId_Version(context);
            int currentVersion = getAppVersion(context);
            // Example: an id stored under version code 12 while the app is now 13 is discarded,
            // which forces a new registration.
            if (registeredVersion != currentVersion)
            {
                Log.w(TAG, "App version changed");
                registrationId = "";
            }
        }

        return registrationId;
    }

    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package not being found is rethrown as an unchecked exception, so
            // callers need no handling.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void sendRegistrationIdToBackend(final Context context, final String registrationId)
    {
        WebServices ws = WebServices.getInstance();

        EasyMap params = new EasyMap();
        params.put("registrationId", registrationId );
        ws.callService(context, Route.RouteEnum.PairDevice, params, new WebServices.WebServicesCallbacks()
        {
            @Override
            public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route,
                    CallerExtras callerExtras, EZJson resultJSon)
            {
                // The id is saved only on success, together with the current version code, so
                // getCachedRegistrationId accepts it on later calls.
                if (route == Route.RouteEnum.PairDevice && resultCode.isSuccess())
                {
                    Prefs.setGooglePlayServicesRegId(context, registrationId, getAppVersion(context));
                }
            }
        });
    }
}
