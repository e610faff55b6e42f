/*
 * Tests the purchase flows against the replaced server's store and the billing classes: the offers
 * screen, a subscription bought or already known to the server, a pole position bought and
 * consumed, and the chat paywall. @Before resets the shared server and seeds marc. Each test then
 * adds members or purchases straight into the store before signing in. Helpers read the screen
 * back as strings (offers, strip photo ids, ranks), so assertions compare plain lists and texts.
 */
package com.gallavia.platform.pay;

import static com.gallavia.testing.AppDriver.find;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.PaidStore;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.MainScreens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Subscriptions and pole position bought in the app, and the paywalls, from a signed-in start. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * City id given to every member these tests create, so they all share one city.
     */
    private static final long PARIS = 1001;

    private Store store;
    private Store.Member me;

    @Before
    public void members() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        me = member(store, "marc", 2, 35, "Secret-42");
        me.cityId = PARIS;
        me.searchGenders.add(1);
    }

    /** Opens the side menu; its "membership" row, or null when there is none. */
    private static Button membershipRow(MainActivity main) {
        AppDriver.tab(main, "menu").performClick();
        idle();
        return find(main.findViewById(R.id.menuList), Button.class, b -> b.getId() == R.id.buttonView);
    }

    /** The offers shown on the purchase screen: "1 week €4.99 per week"… */
    private static List<String> offers(MainActivity main) {
        List<String> offers = new ArrayList<>();
        // Only visible offers are collected, so a hidden offer is left out rather than read as
        // empty text; the order is always week, month, year.
        for (int id : new int[] {R.id.weekSubscriptionView, R.id.monthSubscriptionView, R.id.yearSubscriptionView}) {
            View offer = main.findViewById(id);
            if (offer.getVisibility() == View.VISIBLE) {
                // Joins offer, price and unit with single spaces: "1 month", "€14.99" and "per
                // month" give "1 month €14.99 per month".
                offers.add(text(offer, R.id.offerView) + " " + text(offer, R.id.priceView) + " " + text(offer, R.id.unitView));
            }
        }
        return offers;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void offersShownAndAPurchaseLeftUnpaid() {
        MainActivity main = signIn("marc", "Secret-42");
        membershipRow(main).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof PurchaseFragment);
        assertEquals(Arrays.asList("1 week €4.99 per week", "1 month €14.99 per month", "1 year €79.99 per year"), offers(main));

        // Without PaidStore.payEverything the purchase stays unpaid: the purchase screen remains,
        // the store records nothing and no subscription is active.
        main.findViewById(R.id.monthSubscriptionView).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof PurchaseFragment);
        assertTrue(store.purchases.isEmpty());
        assertFalse(main.getShopHelper().isSubscriptionActive(main));
        main.onBackPressed();
        idle();
        assertNotNull(membershipRow(main));
    }

    @Test
    public void aSubscriptionBoughtIsActiveOnTheServer() {
        // Called before signing in, so that the purchase made below is paid.
        PaidStore.payEverything(RuntimeEnvironment.getApplication());
        MainActivity main = signIn("marc", "Secret-42");
        membershipRow(main).performClick();
        idle();
        main.findViewById(R.id.monthSubscriptionView).performClick();
        idle();
        assertEquals(main.getString(R.string.purchase_subscription_thankyou), ShadowToast.getTextOfLatestToast());
        // The server learns of the purchase asynchronously, so the store is polled rather than
        // checked at once.
        waitFor("subscription on the server", () -> store.isSubscribed(me));
        // the check the app sent on resuming may have been answered after the purchase: the next resume asks again
        main.getShopHelper().onActivity_onResume(main);
        waitFor("subscription on the device", () -> main.getShopHelper().isSubscriptionActive(main));
        assertFalse(main.getCurrentFragment() instanceof PurchaseFragment);
    }

    @Test
    public void aSubscriptionKnownToTheServerHoldsOnAnotherDevice() {
        long now = System.currentTimeMillis();
        // A yearly subscription stored only on the server, valid from a day ago to a day ahead
        // (86400000 ms is one day). The app can only learn of it from the server at sign-in.
        store.purchases.add(new Store.StorePurchase(me.id, "sub_year", true, "token", now - 86400000L, now + 86400000L));
        MainActivity main = signIn("marc", "Secret-42");
        waitFor("subscription check", () -> main.getShopHelper().isSubscriptionActive(main));
        assertNull(membershipRow(main));
    }

    /**
     * Creates a member in Paris with one photo. A non-null poleBoughtDaysAgo also gives her a pole
     * position bought that many days ago; null gives none.
     */
    private Store.Member woman(String pseudo, Long poleBoughtDaysAgo) {
        Store.Member m = member(store, pseudo, 1, 30, "Secret-42");
        m.cityId = PARIS;
        store.addPhoto(m, "image/jpeg", new byte[] {1});
        if (poleBoughtDaysAgo != null) {
            pole(m, poleBoughtDaysAgo);
        }
        return m;
    }

    private void pole(Store.Member m, long daysAgo) {
        // Starts daysAgo days before now and ends seven days after that. For example, daysAgo 3
        // runs from three days ago to four days ahead.
        long time = System.currentTimeMillis() - daysAgo * 86400000L;
        store.purchases.add(new Store.StorePurchase(m.id, "poleposition", false, "token-" + m.id, time, time + 7 * 86400000L));
    }

    /** The photos shown in the strip (their URLs, /p/<photo id>/…). */
    private List<String> stripPhotos(MainActivity main) {
        List<String> photos = new ArrayList<>();
        for (View item : MainScreens.strip(main)) {
            // Keeps only the digits between /p/ and the next slash, so a tag ending in /p/17/small
            // gives "17". A tag without that pattern is kept whole.
            photos.add(String.valueOf(item.findViewById(R.id.imageView).getTag()).replaceAll(".*/p/(\\d+)/.*", "$1"));
        }
        return photos;
    }

    private String photo(Store.Member m) {
        return String.valueOf(store.defaultPhoto(m).id);
    }

    @Test
    public void polePositionBoughtConsumedAndRanked() throws Exception {
        // Marc has a photo and a three-day-old pole position, ada's is two days old, zoe's one
        // day, and bea has none. The expected strip puts zoe before ada, and bea last; carl must
        // not appear.
        store.addPhoto(me, "image/jpeg", new byte[] {1});
        pole(me, 3);
        Store.Member ada = woman("ada", 2L);
        Store.Member zoe = woman("zoe", 1L);
        Store.Member bea = woman("bea", null);
        member(store, "carl", 2, 30, "x").cityId = PARIS;
        PaidStore.payEverything(RuntimeEnvironment.getApplication());

        MainActivity main = signIn("marc", "Secret-42");
        MainScreens.openMenuRow(main, "search");
        // Rank 3 fits marc's three-day-old purchase coming after zoe's and ada's newer ones.
        waitFor("pole position check", () -> main.getShopHelper().getPolePositionRank(main) == 3);
        waitFor("strip", () -> MainScreens.strip(main).size() == 3);
        assertEquals(Arrays.asList(photo(zoe), photo(ada), photo(bea)), stripPhotos(main));
        main.findViewById(R.id.selfView).performClick();
        idle();
        assertEquals("3rd place", text(main.getWindow().getDecorView(), R.id.rankView));
        assertEquals("Buy for €1.99", text(main.getWindow().getDecorView(), R.id.buyButton));
        // Buying again makes marc's purchase the newest, so the store ranks him first. The app
        // then consumes the item, leaving nothing owned.
        main.findViewById(R.id.buyButton).performClick();
        idle();
        assertEquals(main.getString(R.string.pole_purchase_boughtitem_success), ShadowToast.getTextOfLatestToast());
        waitFor("pole position on the server", () -> store.polePositions().get(0) == me);
        Application app = RuntimeEnvironment.getApplication();
        waitFor("consumption", () -> owned(app).isEmpty());
        main.findViewById(R.id.selfView).performClick();
        idle();
        assertEquals("1st place", text(main.getWindow().getDecorView(), R.id.rankView));

        MainScreens.strip(main).get(0).performClick();
        waitFor("zoe's profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && ((ViewProfileFragment) main.getCurrentFragment()).getUser().getUserId() == zoe.id);
    }

    private static List<String> owned(Application app) {
        // Asks the billing service for this package's in-app purchases (API version 3, no
        // continuation token) and returns the item list from the answer bundle.
        return BillingServiceStandIn.connect(app).getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void chatWithoutSubscriptionShowsThePaywall() {
        member(store, "lea", 1, 30, "Secret-42").cityId = PARIS;
        MainActivity main = signIn("marc", "Secret-42");
        MainScreens.openMenuRow(main, "search");
        MainScreens.openProfileFromSearch(main, "lea");
        // The action buttons sit in the profile list's second row, so each poll scrolls there
        // until btn_chat exists.
        waitFor("profile actions", () -> {
            StickyListHeadersListView profile = main.findViewById(R.id.list);
            if (profile != null && profile.getCount() > 1) {
                profile.setSelection(1);
                idle();
            }
            return main.findViewById(R.id.btn_chat) != null;
        });
        main.findViewById(R.id.btn_chat).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        waitFor("subscription overlay", () -> main.findViewById(R.id.subscribeView).getVisibility() == View.VISIBLE);
        assertEquals("Subscribe to chat with lea.", text(main.getWindow().getDecorView(), R.id.subscribeMessage));

        main.findViewById(R.id.subscribeButton).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof PurchaseFragment);
        assertEquals(main.getString(R.string.purchase_reason_chatwith_actionbar), main.getCurrentFragment().getDisplayTitle(main));
        assertEquals("lea", text(main.getWindow().getDecorView(), R.id.userNameView));
        assertEquals(3, offers(main).size());
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
