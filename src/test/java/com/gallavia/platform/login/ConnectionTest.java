/*
 * Exercises the login activity's welcome and connection screens under Robolectric, with a fresh
 * server replacement and a new LoginActivity for every test. Clicks go through AppDriver and are
 * followed by settle, which advances the paused main looper one second so animated fragment
 * changes finish before getCurrentFragment is read. settle is also the @After method, so whatever
 * a test leaves pending runs out before the next one.
 */
package com.gallavia.platform.login;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.type;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavia.platform.R;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The welcome screen, the connection screen's own refusals and the lost password. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Store store;
    private LoginActivity login;

    @Before
    public void start() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        // setup() takes the activity through create, start and resume, so the welcome screen is
        // laid out before the test touches it.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void welcomeStripsScrollAndLeadOn() {
        // Each frame drawn moves the strips, in opposite directions.
        ViewGroup top = login.findViewById(R.id.scrollViewTop);
        ViewGroup bottom = login.findViewById(R.id.scrollViewBottom);
        // The first photo of each strip is tracked; its left edge shifts as the strip scrolls.
        View topPhoto = top.getChildAt(0);
        View bottomPhoto = bottom.getChildAt(0);
        int topLeft = topPhoto.getLeft();
        int bottomLeft = bottomPhoto.getLeft();
        // A 10×10 bitmap suffices: drawing is what moves the strips, not what gets painted.
        Canvas frame = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        top.draw(frame);
        bottom.draw(frame);
        assertTrue(topPhoto.getLeft() > topLeft);
        assertTrue(bottomPhoto.getLeft() < bottomLeft);

        // A photo, the already-member text and the subscribe button each lead on; back() returns
        // to the welcome screen between them.
        topPhoto.performClick();
        settle();
        assertTrue(login.getCurrentFragment() instanceof SubscriptionFragment);
        back();
        go(R.id.alreadyMemberView);
        assertTrue(login.getCurrentFragment() instanceof ConnectionFragment);
        back();
        go(R.id.subscribeButton);
        assertTrue(login.getCurrentFragment() instanceof SubscriptionFragment);
        back();
        click(login, R.id.facebookButton); // the Facebook SDK's login screen
        // Only the started intent is checked; the SDK's activity itself is never run.
        assertEquals(com.facebook.LoginActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void signInRefusesEmptyFields() {
        go(R.id.alreadyMemberView);
        click(login, R.id.connectButton);
        // The empty login is refused first; the password check only shows once a login is typed.
        assertEquals(login.getString(R.string.connect_no_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(login, R.id.loginView, "bobby");
        click(login, R.id.connectButton);
        assertEquals(login.getString(R.string.connect_no_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lostPasswordMailsTheMemberOrShowsTheServersMessage() {
        // The member is created so that one of the two addresses belongs to someone; the other
        // gets the server's refusal.
        AppDriver.member(store, "bobby", 2, 30, "Brisk-Walk7");
        go(R.id.alreadyMemberView);
        go(R.id.lostPasswordView);
        EditText email = login.findViewById(R.id.emailView);
        email.setText("nobody@example.org");
        click(login, R.id.sendButton);
        TextView error = login.findViewById(R.id.errorView);
        // The reply is not immediate, so the error text is polled for rather than read at once.
        waitFor("refusal", () -> error.getText().length() > 0);
        assertEquals("No member uses this e-mail address.", error.getText().toString());

        email.setText("bobby@example.org");
        click(login, R.id.sendButton);
        waitFor("connection screen", () -> login.getCurrentFragment() instanceof ConnectionFragment);
        // The sent mail lands in the store's outbox; it is at index 0 because the refused request
        // sent none.
        assertEquals("bobby@example.org", store.outbox.get(0).to);
    }

    /** Clicks, then lets the screen change end (fragment changes are animated, one at a time). */
    private void go(int id) {
        click(login, id);
        settle();
    }

    private void back() {
        login.onBackPressed();
        settle();
    }

    @After
    public void settle() {
        // Robolectric's paused looper runs tasks only when advanced; one second covers the
        // fragment animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
