package com.gallavia.platform.location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BgTask;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.PermissionTools;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Device location of the connected user: location permission, best last known position of the
 * device, the "no location" and "poor accuracy" dialogs, and the place name of a position.
 */
public class UserLocation
{
    private static final String TAG = UserLocation.class.getSimpleName();

    /**
     * Permission asked to read the device location (it covers both GPS and network providers)
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * A last known position newer than another by more than this delay is preferred, whatever its accuracy.
     */
    private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000;

    /**
     * Request code of the location settings screen
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 102;

    /**
     * Listener of the "no location" dialog
     */
    public interface NoLocationDialogListener
    {
        /**
         * Retry button clicked
         */
        void onRetryClicked();

        /**
         * Cancel button clicked
         */
        void onCancelClicked();

        /**
         * Settings button clicked, the location settings are being opened
         */
        void onParamsClicked();

        /**
         * Back from the location settings (only when the dialog was shown from a BaseActivity)
         */
        void onParamsResult();

        /**
         * Dialog closed, whatever the way
         */
        void onDismiss();
    }

    /**
     * Listener of getUserLocationName
     */
    public interface LocationNameListener
    {
        /**
         * @param name place name of the position
         */
        void onLocationNameRetrieved(@NonNull String name);

        /**
         * No name found for the position
         */
        void onFail();
    }

    /**
     * Ask for the location permission if needed (same contract as PermissionTools.handlePermissionRequest).
     *
     * @param activity         Activity to use
     * @param rationaleMessage Message explaining why the location is needed
     * @param listener         Listener told of the permission result, only when a request was sent
     * @return true if a permission request has been sent, false if the permission is already granted
     */
    public static boolean handleLocationPermissionRequest(BaseActivity activity, String rationaleMessage, @Nullable PermissionTools.PermissionRequestListener listener)
    {
        if (activity == null)
        {
            Log.w(TAG, "No activity to ask the location permission");
            return false;
        }
        return PermissionTools.handlePermissionRequest(activity, LOCATION_PERMISSIONS, rationaleMessage, listener);
    }

    /**
     * Best last known position among the enabled providers: a significantly newer position wins,
     * otherwise the most accurate one.
     *
     * @param context Context to use
     * @return the position, or null if none is known or the permission is missing
     */
    @Nullable
    public static Location getBestLocation(Context context)
    {
        if (context == null)
        {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
        {
            return null;
        }

        Location best = null;
        try
        {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers)
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if (isBetterLocation(location, best))
                {
                    best = location;
                }
            }
        }
        catch (SecurityException e)
        {
            // Location permission not granted
            Log.w(TAG, "No location permission : " + e.getMessage());
        }
        return best;
    }

    private static boolean isBetterLocation(@Nullable Location location, @Nullable Location best)
    {
        if (location == null)
        {
            return false;
        }
        if (best == null)
        {
            return true;
        }

        long timeDelta = location.getTime() - best.getTime();
        if (timeDelta > SIGNIFICANTLY_NEWER_MS)
        {
            return true;
        }
        if (timeDelta < -SIGNIFICANTLY_NEWER_MS)
        {
            return false;
        }

        // A position without accuracy counts as the least accurate
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
        float bestAccuracy = best.hasAccuracy() ? best.getAccuracy() : Float.MAX_VALUE;
        return accuracy < bestAccuracy;
    }

    /**
     * Tell the user that the position is unknown, offering to retry, to open the location settings or to cancel.
     * The listener hears onDismiss first, then the clicked button (so that a new dialog can be shown from it);
     * closing with the back key only gives onDismiss.
     *
     * @param context  Activity context
     * @param listener Listener of the user choice (optional)
     */
    public static void showNoLocationDialog(final Context context, @Nullable final NoLocationDialogListener listener)
    {
        // Button clicked, DialogInterface.BUTTON_*, 0 when none
        final int[] clickedButton = new int[]{0};
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                clickedButton[0] = which;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.userlocation_nolocation_message)
                .setCancelable(true)
                .setPositiveButton(R.string.common_retry_button, buttonListener)
                .setNeutralButton(R.string.userlocation_settings_button, buttonListener)
                .setNegativeButton(R.string.common_cancel_button, buttonListener);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (listener != null)
                {
                    listener.onDismiss();
                }

                switch (clickedButton[0])
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (listener != null)
                        {
                            listener.onRetryClicked();
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        if (listener != null)
                        {
                            listener.onParamsClicked();
                        }
                        openLocationSettings(context, listener);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (listener != null)
                        {
                            listener.onCancelClicked();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Open the location settings; from a BaseActivity, the listener is told when the user comes back.
     */
    private static void openLocationSettings(Context context, @Nullable final NoLocationDialogListener listener)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try
        {
            if (context instanceof BaseActivity)
            {
                ((BaseActivity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS, new BaseActivity.ActivityResultListener()
                {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data)
                    {
                        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS && listener != null)
                        {
                            listener.onParamsResult();
                        }
                    }
                });
            }
            else
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        catch (ActivityNotFoundException e)
        {
            Log.w(TAG, "No location settings screen : " + e.getMessage());
        }
    }

    /**
     * Warn the user that the position is not accurate (1 km or worse) and results may be approximate.
     *
     * @param context Activity context
     */
    public static void showAccuracyDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.userlocation_accuracy_message)
                .setCancelable(true)
                .setPositiveButton(R.string.common_ok_button, null);
        builder.show();
    }

    /**
     * Find the place name (city, else region, else country) of a position, in a background thread.
     * The listener is called on the calling thread.
     *
     * @param context   Context to use
     * @param latitude  Latitude of the position
     * @param longitude Longitude of the position
     * @param listener  Listener of the result
     */
    public static void getUserLocationName(Context context, final double latitude, final double longitude, final LocationNameListener listener)
    {
        if (context == null || !Geocoder.isPresent())
        {
            if (listener != null)
            {
                listener.onFail();
            }
            return;
        }

        final Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
        BgTask task = new BgTask()
        {
            private String mName;

            @Override
            protected void doInBackground()
            {
                try
                {
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty())
                    {
                        mName = getAddressName(addresses.get(0));
                    }
                }
                catch (IOException | IllegalArgumentException e)
                {
                    Log.w(TAG, "Reverse geocoding failed : " + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute()
            {
                if (listener != null)
                {
                    if (mName != null)
                    {
                        listener.onLocationNameRetrieved(mName);
                    }
                    else
                    {
                        listener.onFail();
                    }
                }
            }
        };
        task.execute();
    }

    @Nullable
    private static String getAddressName(Address address)
    {
        String[] names = new String[]{address.getLocality(), address.getSubAdminArea(), address.getAdminArea(), address.getCountryName()};
        for (String name : names)
        {
            if (name != null && !name.isEmpty())
            {
                return name;
            }
        }
        return null;
    }
}
