/*
 * Singleton that sends Google Analytics screen views tagged with custom dimensions.
 * application_onCreate must run first: it sets the local dispatch period and creates the tracker
 * only when the product id resource is non-empty, and until a tracker exists trackChangeView
 * returns without sending. Each screen view carries channel and version strings read once at
 * startup, plus user gender, age and subscription status read from the context at call time. It
 * also carries the mail state last stored through updateEmailState, which defaults to EN_ATTENTE.
 */
package com.gallavia.tracking;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.R;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.webservices.EZJson;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class Analytics {
    /**
     * Created eagerly at class load, so get never returns null, but the instance stays
     * unconfigured until application_onCreate runs.
     */
    private static Analytics sInstance = new Analytics();

    public static Analytics get() {
        return sInstance;
    }

    private GoogleAnalytics mAnalytics;
    private String mChannelName;
    private String mVersionName;
    private Tracker mTracker;
    private MailState mMailState = MailState.EN_ATTENTE;


    public enum MailState {
        EST_VALIDE,
        EN_ATTENTE,
        BOUNCE,
    }

    private enum Dimensions {
        CHANNEL(1),
        GENDER(2),
        AGE(3),
        MAIL_STATE(4),
        SUBSCRIBED(5),
        VERSION(6)
        ;

        /**
         * Custom dimension slot number sent with each hit, e.g. AGE goes to slot 3; the number,
         * not the constant's position, decides the slot.
         */
        private int mDimIndex;

        Dimensions(int dimIndex) {
            mDimIndex = dimIndex;
        }
    }

    private enum SubscribedValues {
        OUI,
        NON,
    }


    public void application_onCreate(Application application){
        mAnalytics = GoogleAnalytics.getInstance(application);
        // The period is in seconds: 60 * 30 = 1800.
        mAnalytics.setLocalDispatchPeriod(60 * 30);  //30mn

        String trackerId = application.getString(R.string.pf_google_analytics_product_id);
        if ((trackerId != null) && !trackerId.isEmpty()) {
            mTracker = mAnalytics.newTracker(trackerId);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(false);
        }

        mChannelName = application.getString(R.string.channel_id);

        mVersionName = application.getString(R.string.pf_google_analytics_dimension_version_name);
    }

    public void updateEmailState(MailState mailState) {
        mMailState = mailState;
    }

    public void trackChangeView(Fragment fragment) {
        // getActivity returns null when the fragment is detached; the context overload then sends
        // only channel, version and mail state.
        Context context = fragment.getActivity();
        String viewName = fragment.getClass().getSimpleName();

        trackChangeView(context, viewName);
    }

    public void trackChangeView(Context context, String viewName) {
        if (mTracker == null) {
            return;
        }

        mTracker.setScreenName(viewName);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        if (mChannelName != null) {
            builder.setCustomDimension(Dimensions.CHANNEL.mDimIndex, mChannelName);
        }

        if (mVersionName != null) {
            builder.setCustomDimension(Dimensions.VERSION.mDimIndex, mVersionName);
        }

        if (context != null) {
            ConnectedUser currentUser = ConnectedUser.getInstance(context);

            if (currentUser != null) {
                int genderValue = currentUser.getGender().getValue();
                // Dimension values are strings, so the numbers are appended to an empty string,
                // e.g. an age of 34 is sent as "34".
                builder.setCustomDimension(Dimensions.GENDER.mDimIndex, ""+genderValue);

                int age = currentUser.getAge();
                builder.setCustomDimension(Dimensions.AGE.mDimIndex, ""+age);
            }

            final JSONObject subscription = Prefs.getSubscription(context);
            // A missing subscription or a missing "subscribed" key counts as false and is reported
            // as "NON".
            final boolean subscibed = EZJson.getBooleanValue(subscription, "subscribed", false);
            builder.setCustomDimension(Dimensions.SUBSCRIBED.mDimIndex, subscibed ? SubscribedValues.OUI.name() : SubscribedValues.NON.name());
        }

        builder.setCustomDimension(Dimensions.MAIL_STATE.mDimIndex, mMailState.name());

        mTracker.send(builder.build());
    }
}
