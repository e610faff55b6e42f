package com.gallavia.webservices.alert;

import static com.gallavia.testing.AppDriver.badge;
import static com.gallavia.testing.AppDriver.banner;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForChat;
import static com.gallavia.testing.AppDriver.signInIntent;
import static com.gallavia.testing.AppDriver.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallavia.platform.MainActivity;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;
import com.gallavia.webservices.jabber.Jabber;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Alerts from the server, through prosody, to the signed-in app; the app's chat connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatAlertsTest {

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    /**
     * Anna uses the app. Bob, on another device (his calls to the server's routes), opens her
     * profile and sends her a kiss from it: she sees both as in-app notifications and badges.
     */
    @Test
    public void kissFromProfileReachesSignedInMember() throws Exception {
        Store.Member anna = member(store, "anna", 1, 30, "Sunny-Day42");
        Store.Member bob = member(store, "bob", 2, 34, "Rainy-Day42");
        MainActivity main = signIn("anna", "Sunny-Day42");
        waitForChat();

        OtherDevice bobsPhone = new OtherDevice(store, bob);
        assertEquals(200, bobsPhone.call("GET", "/f/profile/", "id=" + anna.id));
        assertEquals(200, bobsPhone.call("PUT", "/ws/profile/kiss", "userIdTo=" + anna.id));

        // One notification at a time, in the order their display settings came back.
        Set<String> shown = new HashSet<>();
        waitFor("notifications", () -> {
            shown.add(banner(main));
            return shown.containsAll(Arrays.asList("bob visited your profile", "bob sent you a message"));
        });
        waitFor("badges", () -> badge(main, "visit").equals("1") && badge(main, "message").equals("1"));
    }

    /**
     * The main screen opens without a network: its chat connection, which first asks the server for
     * the chat account, fails. When the network comes back, the manifest's receiver reconnects it.
     */
    @Test
    public void chatReconnectsWhenNetworkComesBack() {
        member(store, "anna", 1, 30, "Sunny-Day42");
        Intent signedIn = signInIntent("anna", "Sunny-Day42");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = startMain(signedIn);
        assertFalse(Jabber.getInstance().isConnected());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForChat();
    }

    /**
     * Left at once, the main screen gets the answer to its chat account request while away: back, it
     * connects (the request had left the connection "under way" for good).
     */
    @Test
    public void chatConnectsWhenBackAfterLeavingAtOnce() throws Exception {
        member(store, "anna", 1, 30, "Sunny-Day42");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                signInIntent("anna", "Sunny-Day42")).create().start().resume().pause();
        waitFor("answer while away", () -> !AppDriver.chatConnecting());
        app.resume();
        try {
            waitForChat();
        } finally {
            app.pause().stop().destroy();
        }
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
