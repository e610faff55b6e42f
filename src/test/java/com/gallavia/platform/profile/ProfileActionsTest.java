/*
 * Tests the action buttons on another member's profile: anna's kiss and selection of bob, and
 * bob's bookmark of anna. Each action is checked both in the store and in the button states.
 * openProfile signs in, has the other member visit from an OtherDevice so a visit notification
 * appears, and opens the profile from that notification. actions rebuilds the header view from the
 * list adapter on every call, so each check reads fresh state. @Before resets the shared server
 * and AppDriver.leave runs after each test.
 */
package com.gallavia.platform.profile;

import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZLinearLayout;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Kiss, woman's selection and favourites, from a profile; what the other member then has. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActionsTest {

    private Store store;
    private Store.Member anna;
    private Store.Member bob;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        anna = member(store, "anna", 1, 30, "Sunny-Day42");
        anna.searchGenders.add(2);
        bob = member(store, "bob", 2, 34, "Rainy-Day42");
        bob.searchGenders.add(1);
    }

    @Test
    public void womanKissesSelectsAndUnselects() throws Exception {
        MainActivity main = openProfile("anna", "Sunny-Day42", bob);
        assertEquals(View.GONE, actions(main).findViewById(R.id.btn_bookmark).getVisibility()); // men's

        // A kiss is sent once: the button then stays kissed, a second tap sends none.
        actions(main).findViewById(R.id.btn_kiss).performClick();
        actions(main).findViewById(R.id.btn_kiss).performClick();
        waitFor("kiss", () -> store.interaction("kiss", anna, bob) != null);
        assertTrue(((EZLinearLayout) actions(main).findViewById(R.id.btn_kiss)).getStateUtils().isKissed());

        actions(main).findViewById(R.id.btn_selection).performClick();
        waitFor("selection", () -> store.interaction("selection", anna, bob) != null);
        assertEquals("In my selection", ((TextView) actions(main).findViewById(R.id.tv_selection)).getText().toString());
        // Selecting adds the conquest key to bob's keys for anna, and unselecting below empties
        // them again.
        assertEquals(Arrays.asList("conquest"), store.pscKeys(bob, anna)); // she is among his fans
        actions(main).findViewById(R.id.btn_selection).performClick();
        waitFor("selection removed", () -> store.interaction("selection", anna, bob) == null);
        assertEquals("Select", ((TextView) actions(main).findViewById(R.id.tv_selection)).getText().toString());
        assertEquals(Collections.emptyList(), store.pscKeys(bob, anna));
        assertEquals(1, store.interactions.stream().filter(i -> i.type.equals("kiss")).count()); // the second tap
    }

    @Test
    public void manAddsAndRemovesFavourite() throws Exception {
        MainActivity main = openProfile("bob", "Rainy-Day42", anna);
        assertEquals(View.GONE, actions(main).findViewById(R.id.btn_selection).getVisibility()); // women's

        actions(main).findViewById(R.id.btn_bookmark).performClick();
        waitFor("favourite", () -> store.interaction("bookmark", bob, anna) != null);
        assertTrue(bookmarked(main));
        // The bookmark appears in anna's keys for bob as bookmark-to. Removing it clears the
        // interaction and the button state, but the keys are not rechecked.
        assertEquals(Arrays.asList("bookmark-to"), store.pscKeys(anna, bob));
        actions(main).findViewById(R.id.btn_bookmark).performClick();
        waitFor("favourite removed", () -> store.interaction("bookmark", bob, anna) == null);
        assertFalse(bookmarked(main));
    }

    /**
     * Signs in; the other member visits from another device and the notification of it opens their
     * profile, loaded once whom they look for shows (the alert's item has no base search: the
     * profile's own answer brings it, with the kiss and PSC states).
     */
    private MainActivity openProfile(String login, String password, Store.Member other) throws Exception {
        Store.Member me = store.memberByLogin(login);
        MainActivity main = signIn(login, password);
        waitForChat();
        // A profile request made as the other member on a separate client is what raises the visit
        // notification on this device.
        new OtherDevice(store, other).call("GET", "/f/profile/", "id=" + me.id);
        // The banner must start with the visitor's display name, so only this member's visit
        // passes.
        waitFor("visit notification", () -> main.findViewById(R.id.notif_holder).isShown()
                && AppDriver.banner(main).startsWith(other.displayName));
        main.findViewById(R.id.notif_holder).performClick();
        // Waiting for "years old" waits for the profile's own load, which per the method comment
        // also brings the kiss and PSC states.
        waitFor("profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && ViewProfileTest.profileText(main).contains("years old"));
        return main;
    }

    /** The profile's action header, as the list shows it above the rows under the top view. */
    private static View actions(MainActivity main) {
        idle();
        StickyListHeadersListView list = main.findViewById(R.id.list);
        // Returns null while the list is missing or has fewer than two rows. Otherwise it returns
        // the header of row 1, built anew by the adapter with no view to reuse.
        return list == null || list.getAdapter().getCount() < 2 ? null
                : list.getAdapter().getHeaderView(1, null, list);
    }

    private static boolean bookmarked(MainActivity main) {
        // mergeStates on an empty array yields the button's own state set; the bookmark counts as
        // on when the FAVORITES state id is in it.
        return ((EZLinearLayout) actions(main).findViewById(R.id.btn_bookmark)).getStateUtils()
                .mergeStates(new int[0]).contains(PSC.Type.FAVORITES.getStateId());
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
