/*
 * Fills the reset server replacement with interactions, some made through other members'
 * OtherDevice calls and some stored directly, then signs in and reads list rows by pseudo. The
 * man's test covers visitors with paging, an unread badge cleared once shown, kiss and chat from a
 * row, fans from a selection, favourites from the menu, and gay fans opened by a shortcut click
 * built in code. The woman's test covers her selection tab and her lesbian fans. The activity test
 * checks that each filter button leaves one member and that a row opens that member's profile.
 */
package com.gallavia.platform.userlist;

import static com.gallavia.testing.AppDriver.badge;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.tab;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.MainScreens.openMenuRow;
import static com.gallavia.testing.MainScreens.pseudos;
import static com.gallavia.testing.MainScreens.row;
import static com.gallavia.testing.MainScreens.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.platform.ui.ShortCutButton;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member lists (visitors, fans, favourites…), each holding what members did in this run. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {
    private static final String PASSWORD = "Secret-42";

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    /** Opens a list from its bar tab and waits for these first rows. */
    private static void openTab(MainActivity main, String name, String... pseudos) {
        tab(main, name).performClick();
        idle();
        waitFor(name + " list", () -> pseudos(main).equals(Arrays.asList(pseudos)));
    }

    @Test
    public void aMansVisitorsFansAndFavourites() throws Exception {
        Store.Member bob = member(store, "bob", 2, 34, PASSWORD);
        bob.searchGenders.add(1);
        Store.Member anna = member(store, "anna", 1, 30, PASSWORD);
        Store.Member zoe = member(store, "zoe", 1, 28, PASSWORD);
        Store.Member carl = member(store, "carl", 2, 40, PASSWORD);
        // Twenty earlier visits, already viewed, from v0 to v19; with anna's visit the list holds
        // 21 rows, 20 on the first page.
        for (int i = 0; i < 20; i++) { // earlier visits, seen: the list has a second page
            store.interact("visit", member(store, "v" + i, 1, 30, PASSWORD), bob, null, null).viewed = true;
        }
        // anna viewing bob's profile from her device stores an unread visit, which gives the visit
        // badge "1".
        new OtherDevice(store, anna).call("GET", "/f/profile/", "id=" + bob.id);
        // zoe's selection makes her a fan, carl's favourite makes him a gay fan, and bob's own
        // bookmark puts anna in his favourites.
        new OtherDevice(store, zoe).call("PUT", "/ws/profile/selection", "userIdTo=" + bob.id);
        new OtherDevice(store, carl).call("PUT", "/ws/profile/favorite", "userIdTo=" + bob.id);
        store.interact("bookmark", bob, anna, null, null);

        // Visitors, the newest first: Anna's visit, unread, is marked read once shown.
        MainActivity main = signIn("bob", PASSWORD);
        // Waits for the conquest tab to exist and the visit badge to read "1".
        waitFor("badges", () -> tab(main, "conquest") != null && badge(main, "visit").equals("1"));
        tab(main, "visit").performClick();
        idle();
        waitFor("visitors", () -> pseudos(main).size() == 20);
        assertEquals("anna", pseudos(main).get(0));
        // Showing the list marks anna's visit viewed on the server and empties the badge.
        waitFor("visit seen", () -> store.interaction("visit", anna, bob).viewed && badge(main, "visit").isEmpty());
        scrollToEnd(main);
        waitFor("second page", () -> pseudos(main).size() == 21);
        // The row's kiss button stores a kiss from bob to anna; its chat button opens the chat
        // screen, closed again below.
        row(main, "anna").findViewById(R.id.btn_kiss).performClick();
        waitFor("kiss", () -> store.interaction("kiss", bob, anna) != null);
        row(main, "anna").findViewById(R.id.btn_chat).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        AppDriver.click(main, R.id.actionBarClose);

        // Zoe's selection makes her a fan; his favourites are a menu row.
        assertEquals("1", badge(main, "conquest"));
        openTab(main, "conquest", "zoe");
        // While the fans list is open, its tab's drawable state includes fans_state.
        int[] tabState = tab(main, "conquest").findViewById(R.id.rl_container).getDrawableState();
        assertTrue("the open tab's state", ArrayUtils.contains(tabState, R.attr.fans_state));
        waitFor("selection seen", () -> store.interaction("selection", zoe, bob).viewed && badge(main, "conquest").isEmpty());
        openMenuRow(main, "bookmark");
        waitFor("favourites", () -> pseudos(main).equals(Collections.singletonList("anna")));

        // Gay fans (a man's favourite): no bar offers their tab (PSC never adds it), the app opens it by its name.
        ShortCutButton gayFans = new ShortCutButton(main, null);
        gayFans.updateContent(PSC.Type.GAY_FANS.getValue(), null, "", 0, null, null, null);
        main.onShortCutChange(gayFans, EZShortCutBar.ChangeType.CLICKED);
        idle();
        waitFor("gay fans", () -> pseudos(main).equals(Collections.singletonList("carl")));
    }

    @Test
    public void aWomansFavouritesAndLesbianFans() throws Exception {
        Store.Member lea = member(store, "lea", 1, 30, PASSWORD);
        // lea searches both genders, so a woman's selection of her counts as a lesbian fan.
        lea.searchGenders.addAll(Arrays.asList(1, 2));
        Store.Member mia = member(store, "mia", 1, 27, PASSWORD);
        new OtherDevice(store, mia).call("PUT", "/ws/profile/selection", "userIdTo=" + lea.id);
        // lea's own selection of tom fills her selection tab.
        store.interact("selection", lea, member(store, "tom", 2, 33, PASSWORD), null, null);

        MainActivity main = signIn("lea", PASSWORD);
        waitFor("her bar", () -> tab(main, "selection") != null);
        openTab(main, "selection", "tom");
        openMenuRow(main, "selection-to");
        waitFor("lesbian fans", () -> pseudos(main).equals(Collections.singletonList("mia")));
        // Showing mia in the list marks her selection viewed on the server.
        waitFor("selection seen", () -> store.interaction("selection", mia, lea).viewed);
    }

    @Test
    public void myActivityByFilter() throws Exception {
        Store.Member marc = member(store, "marc", 2, 35, PASSWORD);
        Store.Member[] others = new Store.Member[4];
        for (int i = 0; i < 4; i++) {
            // others holds ada, bea, cleo and dana, in the order the filters below are listed.
            others[i] = member(store, new String[] {"ada", "bea", "cleo", "dana"}[i], 1, 30, PASSWORD);
        }
        OtherDevice marcsPhone = new OtherDevice(store, marc);
        // marc visits ada, kisses bea, likes a photo of cleo and grants dana photo access, so the
        // full activity list shows them newest first: dana, cleo, bea, ada.
        marcsPhone.call("GET", "/f/profile/", "id=" + others[0].id);
        marcsPhone.call("PUT", "/ws/profile/kiss", "userIdTo=" + others[1].id);
        marcsPhone.call("POST", "/ws/album/like", "id=" + store.addPhoto(others[2], "image/jpeg", new byte[] {1}).id);
        marcsPhone.call("PUT", "/ws/profile/picturesAuthorization", "userIdTo=" + others[3].id);

        MainActivity main = signIn("marc", PASSWORD);
        openMenuRow(main, "activity");
        waitFor("all", () -> pseudos(main).equals(Arrays.asList("dana", "cleo", "bea", "ada")));
        int[] filters = {R.id.btn_filter_visited_profiles, R.id.btn_filter_kiss_sent, R.id.btn_filter_liked_photos, R.id.btn_filter_photo_auth};
        // filters[i] is paired with others[i]; each filter alone is expected to leave just that
        // member.
        for (int i = 0; i < 4; i++) {
            AppDriver.tap(main, filters[i]);
            String pseudo = others[i].displayName;
            waitFor(pseudo + " alone", () -> pseudos(main).equals(Collections.singletonList(pseudo)));
        }
        // Tapping dana's row opens a profile whose user id must be hers.
        row(main, "dana").performClick();
        idle();
        waitFor("her profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && ((ViewProfileFragment) main.getCurrentFragment()).getUser().getUserId() == others[3].id);
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
