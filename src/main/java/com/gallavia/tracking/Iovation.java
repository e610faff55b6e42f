package com.gallavia.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.gallavia.platform.Log;
import com.gallavia.webservices.EZJson;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Stands in for the fraud-prevention device-fingerprint SDK, which is not available: its
 * "blackbox" is built here as the Base64 of a JSON object holding a few facts about the device and
 * the app (no personal data). The blackbox is sent with the registration (param "bb").
 * <p/>
 * start() prepares the blackbox, buildBlackbox() gives it (built once, then cached).
 */
public class Iovation
{
    private static final String TAG = "Iovation";

    private static Iovation sInstance;

    /**
     * Listener
     */
    public interface IovationBlackboxListener
    {
        /**
         * @param blackbox the blackbox, or null if it could not be built
         */
        void onBlackboxBuilded(@Nullable String blackbox);
    }

    @Nullable
    private String mBlackbox;

    private Iovation()
    {
    }

    public static Iovation getInstance()
    {
        if (sInstance == null)
        {
            synchronized (Iovation.class)
            {
                if (sInstance == null)
                {
                    sInstance = new Iovation();
                }
            }
        }
        return sInstance;
    }

    /**
     * Start the collection: the blackbox is prepared so that it is ready for the registration.
     *
     * @param context Context to use
     */
    public void start(Context context)
    {
        buildBlackbox(context, null);
    }

    /**
     * Build the blackbox (or take the one already built) and give it to the listener.
     *
     * @param context  Context to use
     * @param listener Listener of the blackbox; null only builds and caches it
     */
    public void buildBlackbox(Context context, @Nullable IovationBlackboxListener listener)
    {
        if (mBlackbox == null && context != null)
        {
            mBlackbox = createBlackbox(context.getApplicationContext());
        }

        if (listener != null)
        {
            listener.onBlackboxBuilded(mBlackbox);
        }
    }

    @Nullable
    private static String createBlackbox(Context context)
    {
        try
        {
            JSONObject facts = new JSONObject();
            EZJson.put(facts, "os", "android");
            EZJson.put(facts, "osVersion", Build.VERSION.RELEASE);
            EZJson.put(facts, "sdk", Build.VERSION.SDK_INT);
            EZJson.put(facts, "manufacturer", Build.MANUFACTURER);
            EZJson.put(facts, "model", Build.MODEL);
            EZJson.put(facts, "device", Build.DEVICE);
            EZJson.put(facts, "deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            EZJson.put(facts, "package", context.getPackageName());
            EZJson.put(facts, "appVersion", getAppVersion(context));
            EZJson.put(facts, "language", Locale.getDefault().toString());
            EZJson.put(facts, "timeZone", TimeZone.getDefault().getID());

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            EZJson.put(facts, "screen", metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi);

            byte[] bytes = facts.toString().getBytes(Charset.forName("UTF-8"));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Blackbox not built : " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private static String getAppVersion(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
