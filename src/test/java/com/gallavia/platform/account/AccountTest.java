/*
 * Drives the account screens reached from the side menu's account row under Robolectric. Each test
 * starts from a freshly reset server replacement store holding one member, paulm, who is signed in
 * with the account screen open. Tests tap rows and buttons through AppDriver and wait for the
 * fragment or view shown next. They then check both the screen and the store, so each change is
 * proven saved on the server and, where relevant, read back by the app. Refusals arrive as alert
 * dialogs, which refusal() waits for, closes and reads.
 */
package com.gallavia.platform.account;

import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.menu;
import static com.gallavia.testing.AppDriver.screen;
import static com.gallavia.testing.AppDriver.slide;
import static com.gallavia.testing.AppDriver.tap;
import static com.gallavia.testing.AppDriver.text;
import static com.gallavia.testing.AppDriver.type;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.SplashActivity;
import com.gallavia.platform.counters.CountersManager;
import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.ui.EZCheckBox;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.EZTextView;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screens, from the side menu's account row, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set by signIn before each test: the reset store, the member in it, and the main activity
     * showing his account screen.
     */
    private Store store;
    private Store.Member paul;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        paul = AppDriver.member(store, "paulm", 2, 30, "Sunny-Day42");
        main = AppDriver.signIn("paulm", "Sunny-Day42");
        // Opening the side menu's account row here means every test begins on the account screen.
        menu(main, "account");
    }

    @After
    public void leave() {
        AppDriver.leave();
    }

    /**
     * Resolves a string resource through the activity, so checks follow the app's own texts rather
     * than copies of them.
     */
    private String string(int id) {
        return main.getString(id);
    }

    /** Waits for the refusal dialog after a click, returns its message and closes it. */
    private String refusal(int button) {
        // The dialog shown before the tap is remembered so that the wait ends only on a new one;
        // otherwise an earlier dialog still returned as the latest would end it at once.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(main, button);
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is dismissed and the looper idled before its message is read, so no dialog
        // stays over the screen for the next step.
        dialog.dismiss();
        idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The row of the screen on top that shows this label. */
    private View row(String label) {
        // The label's parent is taken as the row, so the row's own views, such as its mail and
        // mobile toggles, can be found in it.
        return (View) text(screen(main), label).getParent();
    }

    private EZCheckBox checkBox(String label) {
        // Searches the screen on top for an EZCheckBox whose text includes this label.
        return (EZCheckBox) AppDriver.find(screen(main), v -> v instanceof EZCheckBox && text(v, label) != null);
    }

    @Test
    public void email() {
        CountersManager counters = main.getCountersManager();
        // This counter reads 1 while the address is pending and 0 once it is validated.
        String invalidEmail = CountersManager.getInvalidEmailPath();

        // Pending: resend the activation link.
        tap(main, R.id.emailView);
        waitFor("pending e-mail", () -> text(screen(main), string(R.string.layout_account_email_pending)) != null);
        assertNotNull(text(screen(main), "paulm@example.org"));
        tap(main, R.id.sendButton);
        waitFor("account screen", () -> main.getCurrentFragment() instanceof AccountFragment);
        // The last mail in the store's outbox going to the pending address shows that the send
        // button resent the activation link.
        assertEquals("paulm@example.org", store.outbox.get(store.outbox.size() - 1).to);
        assertEquals(1, counters.getCounterValue(invalidEmail));

        // Change it: a bad address is refused, a good one saved (and pending again).
        tap(main, R.id.emailView);
        waitFor("pending e-mail", () -> screen(main).findViewById(R.id.changeButton) != null);
        tap(main, R.id.changeButton);
        assertTrue(main.getCurrentFragment() instanceof EMailChangeFragment);
        type(main, R.id.emailView, "paul.at.example");
        // A malformed address is refused in a dialog; the valid one typed next is saved on the
        // member and gets a new mail.
        assertEquals("This e-mail address is not valid.", refusal(R.id.sendButton));
        type(main, R.id.emailView, "paul.martin@example.org");
        tap(main, R.id.sendButton);
        waitFor("e-mail screen", () -> main.getCurrentFragment() instanceof EMailFragment);
        assertEquals("paul.martin@example.org", paul.email);
        assertEquals("paul.martin@example.org", store.outbox.get(store.outbox.size() - 1).to);

        // Validated, then rejected (mails come back), as the server says.
        store.account(paul).emailValidated = true;
        main.onBackPressed();
        idle();
        tap(main, R.id.emailView);
        waitFor("validated e-mail", () -> text(screen(main), string(R.string.layout_account_email_validated)) != null);
        assertEquals(0, counters.getCounterValue(invalidEmail));
        store.account(paul).emailValidated = false;
        store.account(paul).emailBounced = true;
        main.onBackPressed();
        idle();
        tap(main, R.id.emailView);
        waitFor("rejected e-mail", () -> text(screen(main), string(R.string.layout_account_email_rejected)) != null);
    }

    @Test
    public void password() {
        tap(main, R.id.passwordView);
        type(main, R.id.passwordView, "Rainy-Day42");
        type(main, R.id.newView, "Windy-Day42");
        type(main, R.id.confirmView, "Windy-Day42");
        // The new password and its confirmation match, so this refusal comes from the check of the
        // current password.
        assertEquals("Your current password is not this one.", refusal(R.id.sendButton));
        type(main, R.id.passwordView, "Sunny-Day42");
        tap(main, R.id.sendButton);
        waitFor("account screen", () -> main.getCurrentFragment() instanceof AccountFragment);
        // passwordIs confirms that the store's member now accepts the new password.
        assertTrue(paul.passwordIs("Windy-Day42"));

        // The next start signs in again by itself, with the new password.
        ConnectedUser.forget();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("main screen", splash::isFinishing);
        // Reaching the main screen rather than login shows that the stored credentials were
        // updated, since the server refuses the old password.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void identity() {
        // The names are set in the store before the screen opens, so the screen can only show them
        // by reading the server.
        store.account(paul).firstName = "Paul";
        store.account(paul).lastName = "Martin";
        tap(main, R.id.identityView);
        EZEditTextDeletable last = screen(main).findViewById(R.id.lastNameView);
        // The wait is on the last name because the fields fill only after the server answers.
        waitFor("names", () -> "Martin".equals(last.getText()));
        assertEquals("Paul", ((EZEditTextDeletable) screen(main).findViewById(R.id.firstNameView)).getText());
        type(main, R.id.lastNameView, "Martinez");
        tap(main, R.id.buttonNext);
        waitFor("account screen", () -> main.getCurrentFragment() instanceof AccountFragment);
        assertEquals("Martinez", store.account(paul).lastName);
    }

    @Test
    public void notifications() {
        tap(main, R.id.notificationsView);
        waitFor("notifications", () -> screen(main).findViewById(R.id.resetView) != null);
        // Each row has a mail toggle and a mobile toggle; these clicks turn off kiss mails and
        // visit pushes, while kiss pushes stay on.
        row("Kisses").findViewById(R.id.mailView).performClick();
        row("Visits of my profile").findViewById(R.id.mobileView).performClick();
        // Tapping reset clears the reset-counters-on-connection option, which the store then shows
        // as false.
        tap(main, R.id.resetView);
        // Sliding to 1 moves to the slider's end, which is saved as 10 e-mails a day.
        slide(screen(main).findViewWithTag("slider"), 1); // the most mails a day
        tap(main, R.id.sendButton);
        waitFor("account screen", () -> main.getCurrentFragment() instanceof AccountFragment);
        Store.Account account = store.account(paul);
        assertFalse(account.mailNotifications.contains("kiss"));
        assertTrue(account.mobileNotifications.contains("kiss"));
        assertFalse(account.mobileNotifications.contains("visit"));
        assertEquals(10, account.emailsPerDay);
        assertFalse(account.resetCountersOnConnection);

        // Saved values come back.
        tap(main, R.id.notificationsView);
        waitFor("notifications", () -> screen(main).findViewById(R.id.resetView) != null);
        assertFalse(((EZCheckBox) screen(main).findViewById(R.id.resetView)).isChecked());
        assertEquals("10", ((TextView) screen(main).findViewById(R.id.valueView)).getText().toString());
EZTextView kissMail = row("Kisses").findViewById(R.id.mailView);
        // The toggle's off state is read through the name of its text color.
        assertEquals("default-box-border-color", kissMail.getTextColorName()); // off
    }

    @Test
    public void advancedThenUnsubscribe() {
        tap(main, R.id.advancedView);
        waitFor("parameters", () -> screen(main).findViewById(R.id.publicView) != null);
        // The public flag and the newsletter start checked; partners' offers is then turned on and
        // the public flag tapped off.
        assertTrue(((EZCheckBox) screen(main).findViewById(R.id.publicView)).isChecked());
        assertTrue(checkBox("Receive the newsletter").isChecked());
        checkBox("Receive our partners' offers").performClick();
        tap(main, R.id.publicView);
        tap(main, R.id.sendButton);
        waitFor("account screen", () -> main.getCurrentFragment() instanceof AccountFragment);
        // The saved parameters hold the newsletter and the partners' offers, in that order.
        assertEquals("[newsletter, partners]", store.account(paul).parameters.toString());

        // Close the account: logged out, and the login no longer works.
        tap(main, R.id.advancedView);
        waitFor("parameters", () -> screen(main).findViewById(R.id.unsuscribeButton) != null);
        // The first tap opens the closing step, the second asks for confirmation, and the dialog's
        // positive button closes the account.
        tap(main, R.id.unsuscribeButton);
        tap(main, R.id.unsubscribeButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("login screen", main::isFinishing);
        assertNull(ConnectedUser.getInstance(main));
        // The login activity is built from the intent the main activity started as it finished.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.click(login, R.id.alreadyMemberView);
        AppDriver.type(login, R.id.loginView, "paulm");
        ((EditText) login.findViewById(R.id.passwordTextView)).setText("Sunny-Day42");
        AppDriver.click(login, R.id.connectButton);
        // The wait requires a showing dialog; its message proves that the old password no longer
        // signs in to the closed account.
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Wrong login or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void subscriptionTermsLegalAbout() {
        tap(main, R.id.subscriptionView);
        assertNotNull(text(screen(main), string(R.string.layout_subscription_title)));
        main.onBackPressed();
        idle();
        tap(main, R.id.cguView);
        waitFor("terms", () -> screen(main).findViewById(R.id.cguView) != null);
        WebView terms = screen(main).findViewById(R.id.cguView);
        // The terms may be loaded through either loadDataWithBaseURL or loadData, so whichever the
        // shadow recorded is compared with the store's terms.
        assertEquals(store.terms, shadowOf(terms).getLastLoadDataWithBaseURL() != null
                ? shadowOf(terms).getLastLoadDataWithBaseURL().data : shadowOf(terms).getLastLoadData().data);
        main.onBackPressed();
        idle();
        tap(main, R.id.legalView);
        assertNotNull(text(screen(main), string(R.string.layout_legal_title)));
        main.onBackPressed();
        idle();
        tap(main, R.id.aboutView);
        assertNotNull(text(screen(main), "Version 3.0.39"));
        tap(main, R.id.linkView);
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://" + string(R.string.pf_website_url), website.getDataString());
    }
}
