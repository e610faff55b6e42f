package com.gallavia.platform.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;

import java.util.Arrays;

/**
 * Runtime permission helpers built on BaseActivity's result-listener registration.
 */
public class PermissionTools
{
    private static final String TAG = PermissionTools.class.getSimpleName();

    /**
     * Return true if all permissions are granted
     * @param context     : Context to use
     * @param permissions : A List of permission to check
     * @return True if all the permissions is granted
     */
    private static boolean isPermissionsGranted(@NonNull Context context, @NonNull String[] permissions)
    {
        // An empty permissions array counts as granted, so handlePermissionRequest returns false
        // and sends nothing.
        boolean granted = true;

        // Stops at the first permission that is not granted.
        for(String permission : permissions)
        {
            if(ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
            {
                granted = true;
            }
            else
            {
                granted = false;
                break;
            }
        }

        return granted;
    }

    /**
     * Returns true if the app has already been denied the permissions requested and the user chose to
     * see an explanation about why the permission is needed.
     * @param activity    : Activity to use
     * @param permissions : Permissions list to check
     * @return : True if user has already asked permissions and chosen to show the reason of permission usage
     */
    private static boolean shouldShowRequestPermissionRationale(@NonNull BaseActivity activity, @NonNull String[] permissions)
    {
        // The rationale is shown if even one permission asks for it.
        boolean display = false;

        for(String permission : permissions)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                display = true;
                break;
            }
        }

        return display;
    }

    /**
     * Handle permission request :
     * If permissions are already granted, nothing happens
     * Else, a permission request will be sent through the OS
     * If needed, an explanation will be portrayed to the user
     *
     * @param activity        : Activity to use
     * @param permissions     : List of permissions needed : @see (PackageManager)
     * @param rationaleMessage: Message displayed to user if permission needs to be requested
     * @param listener        : PermissionRequestListener to notify at result
     * @return : True if a permission request has been send, False if every permission is already granted
     */
    public static boolean handlePermissionRequest(@NonNull final BaseActivity activity, @NonNull final String[] permissions, @NonNull String rationaleMessage, @Nullable final PermissionRequestListener listener)
    {
        boolean requested;

        if(!isPermissionsGranted(activity, permissions))
        {
            // True is returned even when only the rationale dialog is up. Dismissing that dialog
            // without OK sends no request, and the listener is never called.
            requested = true;

            if(shouldShowRequestPermissionRationale(activity, permissions))
            {
                // Give the user the reason
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(rationaleMessage);
                builder.setPositiveButton(R.string.common_ok_button, new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Send the permission request
                        sendPermissionRequest(activity, permissions, listener);
                    }
                });
                builder.show();
            }
            else
            {
                // Send the permission request as first
                sendPermissionRequest(activity, permissions, listener);
            }
        }
        else
        {
            requested = false;
        }
        return requested;
    }

    /**
     * Send the permission request and helps handling the request
     *
     * @param activity    : Activity to register listeners
     * @param permissions : List of permissions needed : @see (PackageManager)
     * @param listener    : PermissionRequestListener to notify at result
     */
    private static void sendPermissionRequest(@NonNull final BaseActivity activity, @NonNull final String[] permissions, @Nullable final PermissionRequestListener listener)
    {
        // Generate a random code
        final int requestedCode = Double.valueOf(Math.random() * 255).intValue();

        // The listener is registered before the request is launched, so the result cannot arrive
        // with nothing to receive it.
        activity.registerRequestPermissionsListeners(new BaseActivity.RequestPermissionsListener()
        {
            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults)
            {
                boolean consumed;

                // Results carrying another code are not consumed, so other registered listeners
                // can handle them.
                if(requestCode == requestedCode)
                {
                    if(listener != null)
                    {
                        boolean permissionDenied = grantResults == null || grantResults.length == 0;

                        for(int result : grantResults)
                        {
                            // Any single non-granted result makes the whole request denied.
                            if(result != PackageManager.PERMISSION_GRANTED)
                            {
                                permissionDenied = true;
                            }
                        }

                        if(permissionDenied)
                        {
                            Log.d(TAG, "Permission denied : " + Arrays.toString(requestedPermissions) + " result : " + Arrays.toString(grantResults));
                            listener.onPermissionDenied();
                        }
                        else
                        {
                            Log.d(TAG, "Permission granted : " + Arrays.toString(requestedPermissions) + " result : " + Arrays.toString(grantResults));
                            listener.onPermissionGranted();
                        }
                    }

                    // The result is consumed even when there is no listener to notify.
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }

                return consumed;
            }
        });

        // Launch request
        ActivityCompat.requestPermissions(activity, permissions, requestedCode);
    }


    public static interface PermissionRequestListener
    {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
