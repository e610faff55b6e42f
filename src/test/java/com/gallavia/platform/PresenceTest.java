package com.gallavia.platform;

import static com.gallavia.testing.AppDriver.banner;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.signInIntent;
import static com.gallavia.testing.AppDriver.startMain;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Who is online, and the welcome messages of men without a subscription. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    /** Online, as list rows show it with a dot: from IsOnline, which answers from the chat server's sessions. */
    @Test
    public void onlineFromIsOnline() throws Exception {
        Store.Member anna = member(store, "anna", 1, 30, "Sunny-Day42");
        Store.Member bob = member(store, "bob", 2, 34, "Rainy-Day42");
        MainActivity main = startMain(signInIntent("anna", "Sunny-Day42")
                .putExtra("fragment", ViewProfileFragment.class.getName()).putExtra("fromUserId", bob.id));
        waitFor("his profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment);
        waitForChat();
        User me = UserManager.getInstance().getCachedUser(anna.id);
        User him = UserManager.getInstance().getCachedUser(bob.id);

        refreshOnline();
        waitFor("answer", me::isOnline); // her app is on the chat, his phone is not
        assertFalse(him.isOnline());
        OtherDevice bobsPhone = new OtherDevice(store, bob);
        bobsPhone.joinChat();
        try {
            refreshOnline();
            waitFor("him online", him::isOnline);
        } finally {
            bobsPhone.leaveChat();
        }
    }

    /** What UserManager's timer does every five minutes (a java.util.Timer, on the real clock): IsOnline for the users known. */
    private static void refreshOnline() throws Exception {
        Method refresh = UserManager.class.getDeclaredMethod("refreshOnlineFromWeb");
        refresh.setAccessible(true);
        refresh.invoke(UserManager.getInstance());
    }

    /** A minute after the main screen opens, then 2 or 4 minutes apart: one woman's message each time. */
    @Test
    public void welcomeMessagesOnTheirTimers() throws Exception {
        Store.Member bob = member(store, "bob", 2, 34, "Rainy-Day42");
        bob.searchGenders.add(1);
        member(store, "zoe", 1, 28, "Sunny-Day42");
        member(store, "lea", 1, 31, "Sunny-Day42");
        MainActivity main = signIn("bob", "Rainy-Day42");
        waitForChat();
        assertEquals(0, messages());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("first message", () -> banner(main).equals("zoe sent you a message"));
        assertEquals(1, messages());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        waitFor("second message", () -> banner(main).equals("lea sent you a message"));
        assertEquals(2, messages());
    }

    private long messages() {
        return store.interactions.stream().filter(i -> i.type.equals("message")).count();
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
