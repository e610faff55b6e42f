/*
 * Drives the splash screen under Robolectric, against a server replacement reset before each test,
 * and checks where startup leads. With no stored user, the splash finishes and starts the login
 * activity, which opens on its welcome screen. With a stored user, the splash signs in again with
 * a new session token and opens the main screen, until the server refuses the stored password;
 * then the stored user is wiped and login opens.
 */
package com.gallavia.platform;

import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.login.WelcomeFragment;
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

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
    }

    @Test
    public void startWithoutStoredUserShowsWelcome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main looper is advanced by one second so that delayed work posted on it runs before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The login activity is built from the very intent the splash started, and idle() runs
        // pending fragment work before the current fragment is read.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.getCurrentFragment() instanceof WelcomeFragment);
        assertNotNull(login.findViewById(R.id.subscribeButton));
        assertNotNull(login.findViewById(R.id.alreadyMemberView));
    }

    @Test
    public void storedUserSignsInAgainUntilRefused() throws Exception {
        Store.Member bob = AppDriver.member(ServerReplacement.shared().store(), "bobby", 2, 30, "Brisk-Walk7");
        // Signing in through AppDriver stores the user; the token of this first session is kept to
        // compare with the one the splash obtains.
        String firstSession = ConnectedUser.getInstance(AppDriver.signIn("bobby", "Brisk-Walk7")).getToken();
        ConnectedUser.forget(); // the app's process ends; the stored user stays

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("main screen", splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bob.id, ConnectedUser.getInstance(splash).getUserId());
        // A different token shows that the splash signed in again rather than reusing the first
        // session.
        assertNotEquals(firstSession, ConnectedUser.getInstance(splash).getToken());

        // The password changed elsewhere: the next start is refused, the stored user wiped, login opens.
        bob.setPassword("Other-Walk8");
        // The connected user is forgotten again, so the next splash can only use the stored user,
        // whose password the server now refuses.
        ConnectedUser.forget();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("login screen", splash::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A null connected user shows that the refusal wiped the stored user.
        assertNull(ConnectedUser.getInstance(splash));
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
