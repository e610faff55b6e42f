package com.gallavia.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.FragmentDirector;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.account.NotificationPrefs;
import com.gallavia.platform.criteria.CriteriaManager;
import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.menu.MenuItemLinearLayout;
import com.gallavia.platform.notifications.NotifManager;
import com.gallavia.platform.ui.EZEditTextDeletable;
import com.gallavia.platform.ui.ShortCutButton;
import com.gallavia.server.Store;
import com.gallavia.webservices.HttpClient;
import com.gallavia.webservices.alert.AlertManager;
import com.gallavia.webservices.jabber.Jabber;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens in tests: clicks, typing, waiting for the server's answers. */
public final class AppDriver {

    /** The MainActivity signIn started last: the tests share one process, which holds one signed-in app. */
    private static ActivityController<MainActivity> signedIn;

    private AppDriver() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's HTTP client has no request under way and the answers are handled. */
    public static void waitForAnswers() {
        waitFor("answers", () -> {
            try {
                Field instance = HttpClient.class.getDeclaredField("sInstance");
                instance.setAccessible(true);
                HttpClient client = (HttpClient) instance.get(null);
                return (client == null || ((ThreadPoolExecutor) client.getThreadPool()).getActiveCount() == 0)
                        && shadowOf(Looper.getMainLooper()).isIdle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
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
        // As a person would, once the connection screen is in (a screen left during its change
        // holds the next screen's changes back).
        waitFor("connection screen", () -> !FragmentDirector.getInstance().isTransactionInProgress());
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
     * Leaves the app, as the tests share one process: the MainActivity signIn started last (in this
     * test or, if that one did not leave, an earlier one) is paused and destroyed, as leaving the app
     * does (its chat connection and its timers end).
     */
    public static void leaveApp() {
        ActivityController<MainActivity> app = signedIn;
        signedIn = null;
        if (app != null && !app.get().isDestroyed()) {
            try {
                app.pause().stop().destroy();
            } catch (RuntimeException e) {
                if (app.get().getApplication() == RuntimeEnvironment.getApplication()) {
                    throw e;
                }
                // Left by an earlier test: its window went with that test's looper (onDestroy ran).
            }
        }
        // Then what a new process would start from: the chat (the connection closes as at a pause;
        // an attempt under way, or one whose answer went with an earlier test's looper, ends with
        // the instance let go; an app started otherwise has its alert listener let go), the
        // notifications (a banner can't end without its looper), the notification settings it read,
        // the criteria (a load whose answer went with the looper keeps its listeners waiting) and
        // the members the app cached
        // (the server gives their ids again after a reset).
        AlertManager leftOver = AlertManager.getInstance(null);
        Jabber.getInstance().removeOnMessageListener(leftOver);
        AlertManager.destroyInstance();
        Jabber.getInstance().onPause();
        FragmentDirector.getInstance().clearAll(); // its screens, kept by class, with their state
        try {
            renew(Jabber.class, "sInstance", new Jabber());
            renew(NotifManager.class, "sNotifManager", new NotifManager());
            renew(CriteriaManager.class, "sInstance", null);
            Field cached = UserManager.class.getDeclaredField("mCachedUsers");
            cached.setAccessible(true);
            ((Map<?, ?>) cached.get(UserManager.getInstance())).clear();
            Field prefsRead = NotificationPrefs.class.getDeclaredField("mLastReadTime");
            prefsRead.setAccessible(true);
            prefsRead.setLong(NotificationPrefs.getInstance(), 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void renew(Class<?> singleton, String field, Object instance) throws ReflectiveOperationException {
        Field f = singleton.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, instance);
    }

    /**
     * Plays Facebook's part in the login the app started with the SDK: the SDK's own login screen
     * runs, and its web page (Facebook's, not rebuilt) answers by redirecting with this token.
     */
    public static void facebookLogin(Activity activity, String token) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted at install
        ActivityController<com.facebook.LoginActivity> controller = Robolectric.buildActivity(com.facebook.LoginActivity.class, request.intent);
        shadowOf(controller.get()).setCallingPackage(activity.getPackageName());
        controller.setup();
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, view -> true);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=" + token + "&expires_in=5184000");
        idle();
        ShadowActivity facebook = shadowOf(controller.get());
        shadowOf(activity).receiveResult(request.intent, facebook.getResultCode(), facebook.getResultIntent());
        idle();
    }

    /**
     * After a test that reached the main screen: what leaving it does (MainActivity.onPause empties
     * the fragment transactions, which outlive the activity), and the stored user forgotten.
     */
    public static void leave() {
        leaveApp();
        ConnectedUser.deleteAllUserInformation(RuntimeEnvironment.getApplication());
    }

    /** Opens the side menu from the bottom bar's menu tab and taps its row (MenuFragment.MENU_…). */
    public static void menu(MainActivity main, String menuId) {
        View root = main.getWindow().getDecorView();
        find(root, v -> v instanceof ShortCutButton && "menu".equals(((ShortCutButton) v).getName())).performClick();
        idle();
        View row = "profile".equals(menuId) ? ((ViewGroup) root.findViewById(R.id.menuList)).getChildAt(0) // its own row, first
                : find(root, v -> v instanceof MenuItemLinearLayout && menuId.equals(((MenuItemLinearLayout) v).getMenuId()));
        row.performClick();
        idle();
    }

    /** The view of the screen (fragment) on top. */
    public static View screen(MainActivity main) {
        return main.getCurrentFragment().getView();
    }

    /** Clicks a view of the screen on top. */
    public static void tap(MainActivity main, int id) {
        screen(main).findViewById(id).performClick();
        idle();
    }

    /** Types into an EZEditTextDeletable of the screen on top. */
    public static void type(MainActivity main, int id, String text) {
        ((EZEditTextDeletable) screen(main).findViewById(id)).getEditText().setText(text);
    }

    /** The first view in root's tree (root included) of this type that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view under root (itself included) that passes the test, or null. */
    public static View find(View root, Predicate<View> test) {
        return find(root, View.class, test);
    }

    /** A TextView under root whose text is this one, or null. */
    public static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps a slider (EZSlider) at this share of its width, 0 to 1: the nearest pin jumps there. */
    public static void slide(View slider, float share) {
        float x = share * slider.getWidth();
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }
}
