/*
 * Drives the app under Robolectric against the shared server replacement, which is reset before
 * each test and seeded through its Store, then reads what the profile screen shows. The test has a
 * second member's device fetch Anna's profile through the server. It waits for the visit banner
 * and badge, and opens the visitor's profile from the notification. It then checks that the visit
 * is marked seen in the store and reads the visitor's rows. Last it opens Anna's own profile from
 * the side menu. profileText flattens the profile list into one string per row so assertions can
 * match text that spans several views.
 */
package com.gallavia.platform.profile;

import static com.gallavia.testing.AppDriver.badge;
import static com.gallavia.testing.AppDriver.banner;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.tab;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** A member's profile, seen by another member; one's own, to edit. */
@RunWith(RobolectricTestRunner.class)
public class ViewProfileTest {

    /**
     * Image bytes stored as bob's only photo; the test checks only that the picture view's tag
     * names this photo's id.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    /**
     * Set before each test; the test reads it again after app actions, because the server's
     * answers to the app change these same Store objects.
     */
    private Store store;

    @Before
    public void server() throws Exception {
        // Resetting first keeps members, photos and interactions from an earlier test out of this
        // one.
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    /** Anna is told Bob visited her profile; she opens his from the notification, then her own. */
    @Test
    public void visitorsProfileThenMyOwnToEdit() throws Exception {
        // The two members live in different cities, so bob's row shows a distance from Anna ("392
        // km" below).
        Store.Member anna = member(store, "anna", 1, 30, "Sunny-Day42");
        anna.searchGenders.add(2);
        anna.cityId = 1001L; // Paris
        Store.Member bob = member(store, "bob", 2, 34, "Rainy-Day42");
        bob.searchGenders.add(1);
        bob.cityId = 1003L; // Lyon
        Store.Photo photo = store.addPhoto(bob, "image/png", PNG);
        bob.description = "Cook, walker and reader, I am looking for someone to share a table and long talks with.";
        bob.descriptionStatus = "approved";
        bob.criteria.add(203); // brown eyes, shown at the top
        bob.criteria.add(402); // employee
        bob.criteria.add(431); // English
        // After sign-in the app lands on the chat screen; the visit is triggered only once that
        // screen is up.
        MainActivity main = signIn("anna", "Sunny-Day42");
        waitForChat();

        // Bob's device requests Anna's profile from the server, which records a "visit"
        // interaction from bob to anna that the app then shows as a notification.
        new OtherDevice(store, bob).call("GET", "/f/profile/", "id=" + anna.id);
        waitFor("visit notification", () -> banner(main).equals("bob visited your profile"));
        // Before the notification is read, the visit badge counts this one visit.
        assertEquals("1", badge(main, "visit"));
        main.findViewById(R.id.notif_holder).performClick();
        waitFor("his profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && profileText(main).contains("Lifestyle"));

        // Reading the notification marked the visit seen, here and on the server.
        assertEquals("", badge(main, "visit"));
        // Polled, because the viewed flag changes only once the app's request reaches the server.
        waitFor("visit seen", () -> store.interaction("visit", bob, anna).viewed);

        // Each expected string uses "|" because profileText ends each visible TextView's text with
        // it; for example "bob|34 years|Lyon|" means three such views in a row.
        String profile = profileText(main);
        assertEquals("bob", ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
        for (String shown : new String[] {"bob|34 years|Lyon| · 392 km|Brown eyes  Employee", bob.description,
                "Lifestyle|Languages English", "He is looking for|a woman between 18 and 99 years old living in Lyon"}) {
            assertTrue(shown + " in " + profile, profile.contains(shown));
        }
        assertFalse(profile, profile.contains("Appearance")); // no answer in that group
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_photos_count)).getText().toString());
        // The picture view's tag, turned into a string, must contain "/p/<id>/" for bob's stored
        // photo.
        assertTrue(String.valueOf(main.findViewById(R.id.iv_picture).getTag()).contains("/p/" + photo.id + "/"));

        // My own profile, from the menu: every group, to fill in.
        tab(main, "menu").performClick();
        // The menu list is built after the tab's click is handled, so the test polls for it.
        waitFor("menu", () -> main.findViewById(R.id.menuList) != null);
        ((View) main.findViewById(R.id.menuList).findViewById(R.id.tv_pseudo).getParent()).performClick();
        waitFor("my profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && profileText(main).contains("Appearance"));
        assertEquals("Edit my profile", ((TextView) main.findViewById(R.id.actionBarTitle)).getText().toString());
        profile = profileText(main);
        assertTrue(profile, profile.contains("anna|30 years|Paris|") && profile.contains("I am looking for"));
        assertTrue(main.findViewById(R.id.btn_edit).isShown());
    }

    /** The texts of every row of the profile on screen, each view's texts joined by "|". */
    static String profileText(MainActivity main) {
        // The list is null until the fragment's view exists; the method then returns "", so
        // waitFor conditions stay false instead of throwing.
        StickyListHeadersListView list = main.findViewById(R.id.list);
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Calling getView with a null convertView builds a fresh row for every position, so rows
        // scrolled off screen are read too.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The wrapped ListView is passed as the parent, as the sticky-header list passes it to
            // its adapter.
            collect(adapter.getView(i, null, list.getWrappedList()), text);
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Only TextViews with VISIBLE status add text, so a hidden or gone label is left out. Buttons
     * and EditTexts are TextViews and count too. ViewGroups are walked whatever their own
     * visibility.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @After
    public void leave() {
        // JUnit runs this after each test, even a failing one.
        AppDriver.leave();
    }
}
