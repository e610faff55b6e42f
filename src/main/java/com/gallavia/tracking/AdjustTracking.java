/*
 * Forwards app analytics to the Adjust SDK: application_onCreate starts it in production mode with
 * error-only logging, the activity hooks forward resume and pause, and trackEvent sends one
 * enum-named event.
 */
package com.gallavia.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.gallavia.platform.R;

public class AdjustTracking {
    public enum Event {
        Register(R.string.pf_adjust_event_token_register),
        Subscribe(R.string.pf_adjust_event_token_subscribe),
        ;

        /**
         * Holds a string resource id, not the token itself; getToken reads the token text from
         * resources on each call, so it follows the build's resource values.
         */
        int mTokenStringId;

        Event(int tokenStringId) {
            mTokenStringId = tokenStringId;
        }

        @NonNull
        public String getToken(@NonNull Context context) {
            return context.getString(mTokenStringId);
        }
    }

    public static void application_onCreate(Application application) {
        String appToken = application.getString(R.string.pf_adjust_app_token);
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(application, appToken, environment);
        config.setLogLevel(LogLevel.ERROR);
        Adjust.onCreate(config);
    }

    public static void activity_onResume(Activity context) {
        Adjust.onResume();
    }

    public static void activity_onPause(Activity context) {
        Adjust.onPause();
    }

    /**
     * context only serves to resolve the event token; a null event throws NullPointerException
     * before anything reaches Adjust.
     */
    public static void trackEvent(@NonNull Context context, Event event){

        AdjustEvent adjustEvent = new AdjustEvent(event.getToken(context));
        Adjust.trackEvent(adjustEvent);

    }
}
