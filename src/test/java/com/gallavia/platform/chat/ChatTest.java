/*
 * Drives the chat screens of MainActivity under Robolectric against the shared in-process server
 * replacement, with two OtherDevice objects acting for the other members. Each test seeds the
 * Store with members and interactions, signs in, then taps views and polls with waitFor until the
 * list adapters or the Store reach the expected state. The helpers read the conversation drawer
 * and the message list straight from their adapters, building each row with getView so what is
 * compared is what the user would see. Setup resets the server replacement before each test, and
 * teardown has both devices leave before AppDriver.leave.
 */
package com.gallavia.platform.chat;

import static com.gallavia.testing.AppDriver.badge;
import static com.gallavia.testing.AppDriver.banner;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.tab;
import static com.gallavia.testing.AppDriver.text;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.vending.billing.PaidStore;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.FragmentDirector;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.MainScreens;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The chat: a conversation with a member, the conversation list, in-app notifications. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Reset before each test; tests write interactions and purchases to it directly and read back
     * what the app sent.
     */
    private Store store;
    private Store.Member marc;
    private Store.Member lea;
    /**
     * Each OtherDevice acts for one member; in the tests that use one, it joins the chat only
     * after waitForChat reports the signed-in app's own chat ready.
     */
    private OtherDevice leasPhone;
    private OtherDevice marcsPhone;

    @Before
    public void members() throws Exception {
        // Reset first, then fetch the store, so the fields point at the state the server
        // replacement uses for this test.
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        // Both members share one password, which signIn takes as its second argument in the tests.
        marc = member(store, "marc", 2, 35, "Secret-42");
        lea = member(store, "lea", 1, 30, "Secret-42");
        leasPhone = new OtherDevice(store, lea);
        marcsPhone = new OtherDevice(store, marc);
    }

    /** The conversation list's rows: "pseudo" or "pseudo unread". */
    private static List<String> conversations(MainActivity main) {
        List<String> rows = new ArrayList<>();
        // The drawer mixes tab headers and member rows; only ChatMenuItemUser items are kept, so
        // filter titles such as All never appear in the result.
        ChatMenuListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ChatMenuItemUser) {
                // getView with no convertView builds a fresh row each call; the unread counter is
                // appended only when visible, so a read conversation yields "lea" and one with two
                // unread messages "lea 2".
                View row = list.getAdapter().getView(i, null, list);
                TextView unread = row.findViewById(R.id.tv_unread_counter);
                rows.add(((TextView) row.findViewById(R.id.tv_pseudo)).getText()
                        + (unread.getVisibility() == View.VISIBLE ? " " + unread.getText() : ""));
            }
        }
        return rows;
    }

    /** Taps the conversation list's tab of this title, or the row of this member. */
    private static void tapInList(MainActivity main, String textShown) {
        ChatMenuListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built for every item, headers included; text() returns the view in the row
            // showing textShown, or null.
            View row = list.getAdapter().getView(i, null, list);
            TextView shown = text(row, textShown);
            if (shown != null) {
                (list.getAdapter().getItem(i) instanceof ChatMenuItemUser ? row : shown).performClick();
                // Runs pending work so the click's effects are in place before the caller checks
                // anything.
                idle();
                return;
            }
        }
        // Throwing here, rather than returning, stops the test at once on a misspelled entry or
        // one not yet loaded.
        throw new AssertionError("No " + textShown + " in the conversation list");
    }

    /** The texts of the conversation's messages, oldest first. */
    private static List<String> messages(MainActivity main) {
        List<String> texts = new ArrayList<>();
        StickyListHeadersListView list = main.findViewById(R.id.listView);
        // When the list is missing or hidden, entries stays null and the result is empty, which
        // lets the waitFor conditions keep polling.
        ListAdapter entries = list == null || list.getVisibility() != View.VISIBLE ? null : list.getAdapter();
        for (int i = 0; entries != null && i < entries.getCount(); i++) {
            if (entries.getItem(i) instanceof ChatEntryMessage) {
                // So messages() itself marks messages read, which the "read" checks on the server
                // depend on.
                entries.getView(i, null, list); // shown: a message received is read
                texts.add(((ChatEntryMessage) entries.getItem(i)).getText());
            }
        }
        return texts;
    }

    private static void subscribe(Store store, Store.Member member) {
        // The purchase runs from now to one day later (24 × 3,600,000 ms = 86,400,000), so it is
        // active for the whole test.
        long now = System.currentTimeMillis();
        store.purchases.add(new Store.StorePurchase(member.id, "sub_month", true, "token-" + member.id, now, now + 86400000L));
    }

    /**
     * Marc opens his conversation with Lea from the message tab: the paywall, then a subscription
     * bought there. Her message of before is shown; he writes, she answers from her phone; he
     * deletes the conversation, which is gone from his list.
     */
    @Test
    public void chatWithAMember() throws Exception {
        // Stored before sign-in, so the chat has to load it from the server rather than receive it
        // live.
        store.interact("message", lea, marc, null, "Hello marc");
        PaidStore.payEverything(RuntimeEnvironment.getApplication());
        // Marc has no subscription here, unlike in the other tests, which is why opening the
        // conversation shows the paywall.
        MainActivity main = signIn("marc", "Secret-42");
        waitForChat();
        leasPhone.joinChat();
        tab(main, "message").performClick();
        idle();
        // The tab opens on the Fans filter (see conversationList); Lea neither selected Marc nor
        // is bookmarked by him, so only All lists her, with her one unread message.
        tapInList(main, "All");
        waitFor("conversation list", () -> conversations(main).equals(Arrays.asList("lea 1")));
        tapInList(main, "lea");
        waitFor("paywall", () -> main.findViewById(R.id.subscribeView).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.subscribeButton).performClick();
        idle();
        main.findViewById(R.id.monthSubscriptionView).performClick();
        idle();
        // The fragment check alone is not enough: the messages load afterwards, so the wait also
        // requires a non-empty list.
        waitFor("back in the chat", () -> main.getCurrentFragment() instanceof ChatFragment && !messages(main).isEmpty());
        assertEquals(Arrays.asList("Hello marc"), messages(main));

        ((EditText) main.findViewById(R.id.listView).getRootView().findViewWithTag("editTextView")).setText("Hi lea");
        main.findViewById(R.id.sendButton).performClick();
        idle();
        // heard() collects what reaches Lea's device; polling it shows the message went through
        // the server.
        waitFor("lea's phone", () -> leasPhone.heard().contains("Hi lea"));
        leasPhone.say(marc, "How are you?");
        // Three means Marc's message and Lea's reply were both appended after the earlier one, in
        // that order.
        waitFor("lea's answer", () -> messages(main).size() == 3);
        assertEquals(Arrays.asList("Hello marc", "Hi lea", "How are you?"), messages(main));
        // The Lea-to-Marc interaction now holds the reply's text, showing the device's message was
        // saved on the server.
        waitFor("messages kept", () -> store.interaction("message", lea, marc).text.equals("How are you?"));

        main.findViewById(R.id.actionBarMenu).performClick();
        idle();
        MainScreens.choosePopupMenuItem(main, main.getString(R.string.menuitem_chat_deleteconversation));
        // The deletion asks for confirmation; the positive button goes ahead with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("deleted", () -> main.getString(R.string.chat_deleteconversation_success).equals(ShadowToast.getTextOfLatestToast()));
        tapInList(main, "All");
        // An empty list shows the no-result text, which is awaited before asserting that no member
        // row is left.
        waitFor("empty list", () -> text(main.findViewById(R.id.left_drawer), main.getString(R.string.common_no_result)) != null);
        assertTrue(conversations(main).isEmpty());
    }

    /**
     * Marc's conversations, by filter: Fans (women who selected him), Favorites (his), All; unread
     * counts, handed to the counters (the drawer's badge); a row opens its conversation, whose
     * reading clears its count.
     */
    @Test
    public void conversationList() throws Exception {
        Store.Member zoe = member(store, "zoe", 1, 28, "Secret-42");
        Store.Member nina = member(store, "nina", 1, 26, "Secret-42");
        store.interact("selection", zoe, marc, null, null);
        store.interact("bookmark", marc, nina, null, null);
        store.interact("message", marc, nina, null, "Hello nina");
        store.interact("message", zoe, marc, null, "Hi marc").viewed = true;
        // Two unread messages from Lea give her row the count 2, as in "lea 2" below.
        store.interact("message", lea, marc, null, "Hello marc");
        store.interact("message", lea, marc, null, "Are you there?");
        // Subscribed, so opening Lea's conversation shows her messages instead of the paywall.
        subscribe(store, marc);
        MainActivity main = signIn("marc", "Secret-42");
        tab(main, "message").performClick();
        idle();
        // The tab opens on the Fans filter, where only Zoe, who selected Marc, is listed.
        waitFor("fans", () -> conversations(main).equals(Arrays.asList("zoe 1")));
        tapInList(main, "Favorites");
        waitFor("favourites", () -> conversations(main).equals(Arrays.asList("nina")));
        tapInList(main, "All");
        // Under All every conversation appears: Lea with 2 unread, Zoe with 1, Nina with none
        // since Marc wrote to her.
        waitFor("all", () -> conversations(main).equals(Arrays.asList("lea 2", "zoe 1", "nina")));

        tapInList(main, "lea");
        waitFor("lea's messages", () -> messages(main).equals(Arrays.asList("Hello marc", "Are you there?")));
        // Reading Lea's conversation removes her count from the row and leaves the drawer badge at
        // 1, Zoe's.
        waitFor("read", () -> conversations(main).equals(Arrays.asList("lea", "zoe 1", "nina"))
                && ((TextView) main.findViewById(R.id.actionBarDrawerCount)).getText().toString().equals("1"));
        // The read state must also reach the server: the Lea-to-Marc interaction becomes viewed.
        waitFor("read on the server", () -> store.interaction("message", lea, marc).viewed);
    }

    /**
     * Lea is on the main screen. Marc visits her profile: a banner whose tap opens his profile, the
     * visit seen. He writes to her: a banner whose tap opens the chat, the message read there.
     */
    @Test
    public void notificationsOpenTheProfileOrTheChat() throws Exception {
        // Only Lea is subscribed here; Marc acts solely through his device, with no app of his
        // own.
        subscribe(store, lea);
        MainActivity main = signIn("lea", "Secret-42");
        waitForChat();
        marcsPhone.joinChat();

        // Marc's device fetches Lea's profile over HTTP; the 200 status shows the request was
        // served, and the visit banner then reports it.
        assertEquals(200, marcsPhone.call("GET", "/f/profile/", "id=" + lea.id));
        waitFor("visit banner", () -> banner(main).equals("marc visited your profile"));
        // badge returns the counter text of the named tab, an empty string once the visit is seen.
        assertEquals("1", badge(main, "visit"));
        // notif_holder holds the banner; tapping it opens the visitor's profile.
        main.findViewById(R.id.notif_holder).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof ViewProfileFragment);
        assertEquals(marc.id, ((ViewProfileFragment) main.getCurrentFragment()).getUser().getUserId());
        // Opening the profile marks the visit viewed on the server and empties the badge.
        waitFor("visit seen", () -> store.interaction("visit", marc, lea).viewed && badge(main, "visit").isEmpty());

        marcsPhone.say(lea, "Hi lea");
        waitFor("message banner", () -> banner(main).equals("marc sent you a message"));
        main.findViewById(R.id.notif_holder).performClick();
        idle();
        // The same banner view, for a message, leads to the chat instead of a profile.
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        waitFor("the message", () -> messages(main).equals(Arrays.asList("Hi lea")));
        waitFor("read", () -> store.interaction("message", marc, lea).viewed);
    }

    @After
    public void leave() {
        // Both devices leave even when the test never joined them, as in conversationList.
        leasPhone.leaveChat();
        marcsPhone.leaveChat();
        AppDriver.leave();
    }
}
