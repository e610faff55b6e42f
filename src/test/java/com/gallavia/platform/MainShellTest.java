package com.gallavia.platform;

import static com.gallavia.testing.AppDriver.badge;
import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signInIntent;
import static com.gallavia.testing.AppDriver.startMain;
import static com.gallavia.testing.AppDriver.tab;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.menu.MenuFragment;
import com.gallavia.platform.menu.MenuItemLinearLayout;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.platform.search.SearchFragment;
import com.gallavia.platform.ui.ShortCutButton;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's frame: bottom bar and its badges, side menu, action bar. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    @Test
    public void barMenuAndActionBarOfAMan() throws Exception {
        Store.Member bob = member(store, "bob", 2, 34, "Rainy-Day42");
        bob.searchGenders.add(1); // the PSC types follow the gender and the genders searched
        Store.Member anna = member(store, "anna", 1, 30, "Sunny-Day42");
        Store.Member zoe = member(store, "zoe", 1, 28, "Sunny-Day42");
        // Waiting for him: a visit and a kiss from Anna, Zoe's selection; Zoe's visit is seen.
        store.interact("visit", anna, bob, null, null);
        store.interact("visit", zoe, bob, null, null).viewed = true;
        store.interact("kiss", anna, bob, null, null);
        store.interact("selection", zoe, bob, null, null);
        // He opens the app from a system notification of Anna's kiss: their chat, whose action bar has
        // its menu, the x (opened from the bottom) and, once a count changes (Zoe's kiss), the unread
        // count of the drawer of chats.
        MainActivity main = startMain(signInIntent("bob", "Rainy-Day42")
                .putExtra("fragment", ChatFragment.class.getName()).putExtra("fromUserId", anna.id));
        waitFor("chat", () -> main.getCurrentFragment() instanceof ChatFragment);
        waitForChat();
        new OtherDevice(store, zoe).call("PUT", "/ws/profile/kiss", "userIdTo=" + bob.id);
        TextView drawerCount = main.findViewById(R.id.actionBarDrawerCount);
        waitFor("drawer badge", () -> drawerCount.getText().toString().equals("3"));
        assertActionBar(main, "anna", R.id.actionBarMenu, R.id.actionBarClose, R.id.actionBarDrawerCount);
        // Its menu holds the chat's actions (one of show or hide my private photos); the first opens her profile.
        click(main, R.id.actionBarMenu);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals("View profile", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        waitFor("her profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment);
        click(main, R.id.actionBarBack);
        waitFor("chat again", () -> main.getCurrentFragment() instanceof ChatFragment);
        click(main, R.id.actionBarClose);
        waitFor("chat closed", () -> !(main.getCurrentFragment() instanceof ChatFragment));

        // A man's bar, once his profile is known: speed flirt, visitors, his fans; the chat in the
        // middle, the menu last.
        List<String> tabs = Arrays.asList("speedflirt", "visit", "message", "conquest", "menu");
        waitFor("his bar", () -> tabs.equals(tabNames(main)));
        assertEquals("1", badge(main, "visit"));
        assertEquals("1", badge(main, "conquest"));
        assertEquals("3", badge(main, "message")); // the kisses and the selection, in their chats

        // The side menu has no action bar; a man's PSC row is his favourites.
        tab(main, "menu").performClick();
        View actionBar = main.findViewById(R.id.actionBarView);
        waitFor("menu", () -> main.findViewById(R.id.menuList) != null && actionBar.getVisibility() == View.GONE);
        ViewGroup rows = main.findViewById(R.id.menuList);
        List<String> ids = new ArrayList<>();
        View search = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof MenuItemLinearLayout) {
                MenuItemLinearLayout row = (MenuItemLinearLayout) rows.getChildAt(i);
                ids.add(row.getMenuId());
                search = row.getMenuId().equals("search") ? row : search;
            }
        }
        assertEquals(Arrays.asList("search", "search_geoloc", "activity", "bookmark", "blacklist", "account", "logout"), ids);
        assertEquals("bob", ((TextView) rows.findViewById(R.id.tv_pseudo)).getText().toString());
        assertTrue(rows.findViewById(R.id.buttonView).isShown()); // membership: no subscription

        // Action bar: back and options on the search, the x on its options screen (opened from the bottom).
        search.performClick();
        waitFor("search", () -> main.getCurrentFragment() instanceof SearchFragment && actionBar.isShown());
        assertActionBar(main, "Search", R.id.actionBarBack, R.id.actionBarOptions);
        click(main, R.id.actionBarOptions);
        waitFor("search options", () -> !(main.getCurrentFragment() instanceof SearchFragment));
        assertActionBar(main, "Search options", R.id.actionBarClose);
        click(main, R.id.actionBarClose);
        waitFor("search again", () -> main.getCurrentFragment() instanceof SearchFragment);
        assertActionBar(main, "Search", R.id.actionBarBack, R.id.actionBarOptions);
        click(main, R.id.actionBarBack);
        waitFor("menu again", () -> main.getCurrentFragment() instanceof MenuFragment);
    }

    private static List<String> tabNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        ViewGroup bar = main.findViewById(R.id.tabBar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            names.add(((ShortCutButton) bar.getChildAt(i)).getName());
        }
        return names;
    }

    /** The title, and which of the bar's buttons show. */
    private static void assertActionBar(MainActivity main, String title, int... shown) {
        assertEquals(title, ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
        for (int button : new int[] {R.id.actionBarBack, R.id.actionBarClose, R.id.actionBarOptions, R.id.actionBarMenu,
                R.id.actionBarDrawerCount}) {
            boolean expected = false;
            for (int id : shown) {
                expected |= id == button;
            }
            assertEquals(main.getResources().getResourceEntryName(button), expected,
                    main.findViewById(button).getVisibility() == View.VISIBLE);
        }
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
