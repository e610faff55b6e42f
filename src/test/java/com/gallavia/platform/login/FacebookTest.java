package com.gallavia.platform.login;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.SplashActivity;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Facebook's login hands the app a token; the app connects, registers, goes through the steps, then connects again at the next start. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        // A new process: no Facebook session, and none of the earlier tests' activities (still
        // resumed) listening for one in the SDK's LocalBroadcastManager.
        Session.setActiveSession(null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @Test
    public void registerWithFacebookThenConnectAtNextStart() {
        Store.FacebookIdentity lea = new Store.FacebookIdentity("Léa", "lea.roux@example.org", 1, LocalDate.now().minusYears(31));
        store.facebookToken("EAAB-lea-1", lea);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location nearLyon = new Location(LocationManager.GPS_PROVIDER);
        nearLyon.setLatitude(45.75);
        nearLyon.setLongitude(4.85);
        nearLyon.setAccuracy(30);
        nearLyon.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(nearLyon);

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        click(login, R.id.facebookButton);
        AppDriver.facebookLogin(login, "EAAB-lea-1");

        // FacebookConnect is refused (no member yet), FacebookRegister opens the steps.
        waitFor("criteria step", () -> login.getCurrentFragment() instanceof CriteriasFragment
                && login.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);
        for (int criteriaId : new int[] {46, 47, 50}) {
            ((Spinner) login.findViewById(criteriaId).findViewWithTag("spinner")).setSelection(1);
        }
        click(login, R.id.cb_location_device);
        EditText city = login.findViewById(R.id.et_location_city);
        waitFor("town of the position", () -> "Lyon".equals(city.getText().toString()));
        click(login, R.id.buttonNext);

        waitFor("description step", () -> login.getCurrentFragment() instanceof DescriptionFragment);
        ((EditText) login.findViewById(R.id.editText)).setText("Curious, fond of long walks by the river and of old films on rainy Sundays.");
        click(login, R.id.buttonNext);
        waitFor("photo step", () -> login.getCurrentFragment() instanceof PhotoFragment);
        click(login, R.id.buttonNext); // no photo; no password for a Facebook member
        waitFor("main screen", login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy(); // as Android does once MainActivity shows

        Store.Member member = store.member(lea.memberId);
        assertEquals("Lea", member.displayName);
        assertEquals("Lyon", store.city(member.cityId).name);
        assertTrue(member.description.startsWith("Curious"));

        // Next start (the process ended; the stored user and the SDK's token cache stay): the splash
        // waits for the Facebook session the SDK opens from its cache, then connects.
        ConnectedUser.forget();
        Session.setActiveSession(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("main screen", splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(member.id, ConnectedUser.getInstance(splash).getUserId());
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
