/*
 * Checks that the app pairs for pushes and that a visit push becomes a system notification whose
 * tap opens the visitor's profile. Play Services are shadowed as available, anna signs in, and the
 * test waits until the server replacement holds a push id for her. It then sends a GCM receive
 * broadcast describing bob's visit and reads the one notification posted. Last, it leaves the app
 * and replays the notification's saved intent through SplashActivity and the MainActivity that
 * splash starts. Each test runs on a freshly reset server, and AppDriver.leave runs after it.
 */
package com.gallavia.platform.push;

import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.SplashActivity;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The device pairs for pushes; a push shows a notification whose tap opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** This device has no Google Play Services (SERVICE_MISSING); here the test gives it some. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The server replacement's data, read again after each reset; members created here are the
     * ones the app's requests see.
     */
    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        // Taken after the reset, so the test works on the data the reset left.
        store = ServerReplacement.shared().store();
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void pushOfAVisitOpensTheVisitorsProfile() throws Exception {
        // member takes pseudo, gender id, age and password; the born date is today minus the age
        // minus one day, so anna is 30 and bob 33.
        Store.Member anna = member(store, "anna", 2, 30, "Sunny-Day42");
        Store.Member bob = member(store, "bob", 1, 33, "Rainy-Day42");
        signIn("anna", "Sunny-Day42");
        // A non-empty pushIds list means the app has registered this device with the server;
        // waitFor idles the main looper in 50 ms steps and fails after 20 s.
        waitFor("device pairing", () -> !anna.pushIds.isEmpty());

        // GCM hands the push's data over as extras, one per key: bob visited anna's profile.
        Application app = RuntimeEnvironment.getApplication();
        // The pushed item carries bob's id, gender and age, his display name, and a picture URL
        // template whose {SIZE} placeholder is named again in the size field.
        JSONObject item = new JSONObject()
                .put("user", new JSONObject().put("id", bob.id).put("gender_id", 1).put("age", 33))
                .put("user_has_channel", new JSONObject().put("displayName", "bob"))
                .put("picture_default_with_size_url", "//" + store.pictureHost + "/g/" + bob.id + "/" + store.channelId + "/{SIZE}")
                .put("picture_default_with_size_size", "{SIZE}");
        // The category is the app's own package, so only this app's receiver gets it; eventType,
        // direction and type say a new visit came to the signed-in member.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("eventType", "new").putExtra("direction", "to").putExtra("type", "visit")
                .putExtra("item", item.toString()));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification is expected; its title is built from the item's display name,
        // here "bob".
        waitFor("notification", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("bob visited your profile", shadowOf(notification).getContentTitle().toString());

        // Its tap, the app left: the splash signs anna in again and the main screen opens on bob's profile.
        AppDriver.leaveApp();
        // The intent wrapped in the notification's PendingIntent, started here as a tap would
        // start it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // The splash finishes once it has started the next screen, which getNextStartedActivity
        // then returns.
        waitFor("main screen", splash::isFinishing);
        MainActivity main = AppDriver.startMain(shadowOf(splash).getNextStartedActivity());
        // Compares the profile's user id with bob.id, not his name.
        waitFor("bob's profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && ((ViewProfileFragment) main.getCurrentFragment()).getUser().getUserId() == bob.id);
    }

    @After
    public void forgetUser() {
        // Destroys the signed-in MainActivity and deletes the stored user, so the next test signs
        // in from nothing.
        AppDriver.leave();
    }
}
