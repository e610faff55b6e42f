package com.gallavia.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.ShortCutButton;
import com.gallavia.server.Store;
import com.gallavia.webservices.alert.AlertManager;
import com.gallavia.webservices.jabber.Jabber;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens in tests: clicks, typing, waiting for the server's answers. */
public final class AppDriver {

    /** The MainActivity signIn started last: the tests share one process, which holds one signed-in app. */
    private static ActivityController<MainActivity> signedIn;

    private AppDriver() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types into an EZEditTextDeletable. */
    public static void type(Activity activity, int id, String text) {
        ((EZEditTextDeletable) activity.findViewById(id)).getEditText().setText(text);
    }

    /** Idles the main looper (where loopj posts its results) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The button of the main screen's bottom bar with this name ("visit", "message", "menu", ...), or null. */
    public static ShortCutButton tab(Activity main, String name) {
        ViewGroup bar = main.findViewById(R.id.tabBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            ShortCutButton button = (ShortCutButton) bar.getChildAt(i);
            if (name.equals(button.getName())) {
                return button;
            }
        }
        return null;
    }

    /** The badge a tab shows, "" when none. */
    public static String badge(Activity main, String tabName) {
        TextView counter = tab(main, tabName).findViewById(R.id.counterView);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    /** The text of the in-app notification shown, "" when none. */
    public static String banner(Activity main) {
        TextView text = main.findViewById(R.id.notif_holder).findViewById(R.id.textView);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Waits until the signed-in app is on the chat server (prosody drops a headline alert to a member
     * without a session): signed in there, its presence sent and its listener set, the attempt over.
     */
    public static void waitForChat() {
        waitFor("chat connection", () -> Jabber.getInstance().isConnected() && !chatConnecting());
    }

    /** Whether the app's chat connection is under way (Jabber's own flag; it blocks any other attempt). */
    public static boolean chatConnecting() {
        try {
            Field connecting = Jabber.class.getDeclaredField("mConnecting");
            connecting.setAccessible(true);
            return connecting.getBoolean(Jabber.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A member stored on the server, as if registered with this password. */
    public static Store.Member member(Store store, String pseudo, int genderId, int age, String password) {
        Store.Member member = store.newMember();
        member.displayName = pseudo;
        member.email = pseudo + "@example.org";
        member.genderId = genderId;
        member.bornDate = LocalDate.now().minusYears(age).minusDays(1);
        member.language = "en";
        member.setPassword(password);
        return member;
    }

    /**
     * Signs in from the connection screen of a new LoginActivity and starts the MainActivity it
     * opens. The app signed in before is left first (leaveApp).
     */
    public static MainActivity signIn(String login, String password) {
        return startMain(signInIntent(login, password));
    }

    /** Signs in from the connection screen of a new LoginActivity; the intent of the MainActivity it opens. */
    public static Intent signInIntent(String login, String password) {
        leaveApp();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.alreadyMemberView);
        type(activity, R.id.loginView, login);
        ((EditText) activity.findViewById(R.id.passwordTextView)).setText(password);
        click(activity, R.id.connectButton);
        waitFor("main screen", activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /** Starts the MainActivity of a sign-in. */
    public static MainActivity startMain(Intent main) {
        signedIn = Robolectric.buildActivity(MainActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return signedIn.get();
    }

    /**
     * Pauses and destroys the MainActivity signIn started last, as leaving the app does (its chat
     * connection closes), once its in-app notification is closed (the notifications' manager outlives
     * the screen, and this test's looper ends before the banner's own closing). One started otherwise
     * and still resumed has its chat let go as its pause would, so that its alert listener does not
     * take the next app's alerts. The members the app has cached go too: the tests share one
     * process, and the server gives their ids again after a reset.
     */
    public static void leaveApp() {
        if (signedIn != null) {
            View close = signedIn.get().findViewById(R.id.notif_holder).findViewById(R.id.buttonView);
            if (close != null && close.hasOnClickListeners()) {
                close.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            signedIn.pause().stop().destroy();
            signedIn = null;
        }
        AlertManager leftOver = AlertManager.getInstance(null);
        Jabber.getInstance().removeOnMessageListener(leftOver);
        AlertManager.destroyInstance();
        Jabber.getInstance().onPause();
        try {
            // A connection attempt under way ends; one whose answer went with an earlier test's
            // looper would never end, and would block the next app's: it is let go.
            long end = System.currentTimeMillis() + 5000;
            while (chatConnecting() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            Field connecting = Jabber.class.getDeclaredField("mConnecting");
            connecting.setAccessible(true);
            connecting.setBoolean(Jabber.getInstance(), false);
            Field cached = UserManager.class.getDeclaredField("mCachedUsers");
            cached.setAccessible(true);
            ((Map<?, ?>) cached.get(UserManager.getInstance())).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
