/*
 * Sets the server replacement's minimum app version above the app's own, signs in from a new
 * LoginActivity and waits for the update dialog. Its positive button must start an ACTION_VIEW
 * intent on the market page for the app's package and finish the login screen. Before the reset,
 * the test waits until the HTTP client has no request under way and the main looper is idle.
 */
package com.gallavia.platform.ui;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.type;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.gallavia.platform.R;
import com.gallavia.platform.login.LoginActivity;
import com.gallavia.server.ServerReplacement;
import com.gallavia.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateDialogTest {

    @Before
    public void server() throws Exception {
        // What an earlier test's screens asked is answered before this app version is turned away
        // (an outdated answer to it would open the dialog on that screen).
        AppDriver.waitForAnswers();
        // Reset only after the waiting above, so no leftover answer lands on the new data.
        ServerReplacement.shared().reset();
    }

    @Test
    public void anOutdatedAppIsSentToTheStore() throws Exception {
        ServerReplacement.shared().store().minAppVersion = "3.1"; // the app is 3.0.39
        // Built directly rather than through signIn, since no MainActivity is expected to start.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.alreadyMemberView);
        type(login, R.id.loginView, "anna");
        ((EditText) login.findViewById(R.id.passwordTextView)).setText("Sunny-Day42");
        click(login, R.id.connectButton);

        // The server's answer arrives asynchronously, so the dialog is polled for until it is
        // showing.
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.app_update_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The next started activity is the store intent; the login screen finishes along with it.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gallavia.platform", store.getDataString());
        assertTrue(login.isFinishing());
    }

    @After
    public void leave() {
        // Destroys any signed-in app and deletes the stored user.
        AppDriver.leave();
    }
}
