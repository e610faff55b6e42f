/*
 * Walks the registration steps and the sign-in screen of LoginActivity under Robolectric, with a
 * server replacement that is reset before each test and whose store is read back to check what the
 * app sent. The first test registers through the subscription form, criteria, photo and password
 * steps, recreating the activity midway, then wipes the stored user and signs in again from the
 * splash. The second checks the form's terms page, its age refusal and a server refusal. Because
 * screens change asynchronously, each step waits on the current fragment or dialog, and settle
 * advances the main looper one second for animations.
 */
package com.gallavia.platform.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.type;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.adjust.sdk.Adjust;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.SplashActivity;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Registers through the app's screens against the server replacement, then signs in from a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndSignInTest {

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    @Test
    public void registerChoosePasswordThenSignIn() throws Exception {
        // The controller is kept so the activity can be recreated later, as on a rotation.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        click(login, R.id.subscribeButton);

        // Subscription form: birth date (the picker's 25-years-ago default), e-mail, pseudo, terms.
        click(login, R.id.dateView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(login, R.id.emailView, "anna.brun@example.org");
        type(login, R.id.loginView, "annab");
        click(login, R.id.cguCheckView);
        // The same id serves the welcome screen's button above and the form's submit here.
        click(login, R.id.subscribeButton);
        // Waiting for the fragment alone is not enough: the Next button must also be visible
        // before the form is used.
        waitFor("criteria step", () -> login.getCurrentFragment() instanceof CriteriasFragment
                && login.findViewById(R.id.buttonNext).getVisibility() == View.VISIBLE);

        // Criteria: eyes, hair and job are required (the form's views carry the criteria ids); a town
        // picked from the suggestions of what was typed.
        for (int criteriaId : new int[] {46, 47, 50}) {
            ((Spinner) login.findViewById(criteriaId).findViewWithTag("spinner")).setSelection(2);
        }
        // Lets the spinners' selection listeners run before the town field is used.
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView city = login.findViewById(R.id.et_location_city);
        city.setText("ly");
        // The adapter is null until suggestions arrive, hence both checks.
        waitFor("town completion", () -> city.getAdapter() != null && city.getAdapter().getCount() > 0);
        // The listener is called directly with position 0, the first suggestion, as a tap on it
        // would; null views are passed.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        click(login, R.id.buttonNext);
        waitFor("photo step", () -> login.getCurrentFragment() instanceof PhotoFragment);
        click(login, R.id.buttonNext); // no photo
        waitFor("password step", () -> login.getCurrentFragment() instanceof PasswordChooseFragment);

        // Turned (the screen is made again): still the password step.
        LoginActivity turned = controller.recreate().get();
        // recreate() destroys and rebuilds the activity; the new instance must come back on the
        // password step rather than restart the flow.
        waitFor("password step", () -> turned.getCurrentFragment() instanceof PasswordChooseFragment);
        ((EditText) turned.findViewById(R.id.et_password)).setText("Sunny-Day42");
        click(turned, R.id.btn_save);
        // The activity finishes itself once it has started MainActivity.
        waitFor("main screen", turned::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());

        Store.Member anna = store.memberByLogin("annab");
        assertTrue(anna.passwordIs("Sunny-Day42"));
        assertEquals("Lyon", store.city(anna.cityId).name);
        assertEquals(3, anna.criteria.size()); // eyes, hair, job; height and weight left unset
        assertTrue(anna.searchCriteria.contains(898) && anna.searchCriteria.contains(899));
        // The blackbox is Base64-encoded JSON; decoding it shows the app reported "android" as its
        // os.
        assertEquals("android", new JSONObject(new String(Base64.getDecoder().decode(anna.blackbox))).getString("os"));
        assertTrue(Adjust.getTrackedEvents().contains(login.getString(R.string.pf_adjust_event_token_register)));

        // A fresh start: the app's data is wiped (as on log out), the splash opens the login screens.
        ConnectedUser.deleteAllUserInformation(RuntimeEnvironment.getApplication());
        // Runs after the wipe, so the splash finds no stored user and leads to the login screens.
        AppDriver.leaveApp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the looper so the splash gets to start its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The login screen is built from the intent the splash started, as Android would.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        click(again, R.id.alreadyMemberView);
        assertTrue(again.getCurrentFragment() instanceof ConnectionFragment);

        // A wrong password: the server's refusal is shown.
        type(again, R.id.loginView, "annab");
        ((EditText) again.findViewById(R.id.passwordTextView)).setText("Rainy-Day42");
        // Captured first, so the wait below notices a new dialog rather than an old one still
        // present.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(again, R.id.connectButton);
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong login or password.", shadowOf(refusal).getMessage().toString());
        // Dismissed so it does not hide the next attempt; the activity must still be open.
        refusal.dismiss();
        assertFalse(again.isFinishing());

        // The right one, with the e-mail as login: MainActivity.
        type(again, R.id.loginView, "anna.brun@example.org");
        ((EditText) again.findViewById(R.id.passwordTextView)).setText("Sunny-Day42");
        click(again, R.id.connectButton);
        waitFor("main screen", again::isFinishing);
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The connected user is already stored before MainActivity runs.
        assertEquals(anna.id, ConnectedUser.getInstance(again).getUserId());
        // startMain builds MainActivity from the started intent; two seconds of looper let it lay
        // out its tab bar.
        MainActivity mainActivity = AppDriver.startMain(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(mainActivity.findViewById(R.id.tabBar));
    }

    @Test
    public void registrationShowsTermsRefusesMinorsAndShowsServerErrors() throws Exception {
        // This member makes the server refuse the registration below, leaving one member in the
        // store.
        AppDriver.member(store, "annab", 1, 30, "Sunny-Day42");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.subscribeButton);
        settle();

        click(login, R.id.cguTextView);
        waitFor("terms", () -> login.findViewById(R.id.cguView) != null);
        // The terms are loaded into the WebView as data, so their HTML can be read back from the
        // shadow.
        assertTrue(shadowOf((WebView) login.findViewById(R.id.cguView)).getLastLoadData().data.contains("<h1>Terms of use</h1>"));
        login.onBackPressed();
        settle();

        // Under 18: refused, and the picker opens again.
        click(login, R.id.dateView);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePicker; 1 January of 17 years ago is under 18, so refused.
        picker.updateDate(LocalDate.now().getYear() - 17, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.subscription_minor), shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // The server's refusal of a field is shown.
        type(login, R.id.emailView, "annab@example.org");
        type(login, R.id.loginView, "annab2");
        click(login, R.id.cguCheckView);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(login, R.id.subscribeButton);
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("This e-mail address is already used by a member.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the member made at the start exists: the refused registration added none.
        assertEquals(1, store.members.size());
    }

    private static void settle() {
        // One second of the main looper lets dialogs and fragment animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void forgetUser() {
        // Runs after each test whatever its outcome, so no signed-in user carries over.
        AppDriver.leave();
    }
}
