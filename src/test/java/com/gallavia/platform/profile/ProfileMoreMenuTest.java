/*
 * Tests the more menu on lea's profile as marc sees it: block then unblock from the blacklist
 * screen, abuse reporting, and withdrawing then giving private photo access. @Before resets the
 * shared server and seeds both members in one city, lea with an approved description. leasProfile
 * signs in and opens her profile through search, and leasProfileMenu also opens the menu. Outcomes
 * are checked in the store and polled with waitFor, because the app's requests complete
 * asynchronously.
 */
package com.gallavia.platform.profile;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForAnswers;
import static com.gallavia.testing.MainScreens.choosePopupMenuItem;
import static com.gallavia.testing.MainScreens.openMenuRow;
import static com.gallavia.testing.MainScreens.openProfileFromSearch;
import static com.gallavia.testing.MainScreens.openProfileMoreMenu;
import static com.gallavia.testing.MainScreens.pseudos;
import static com.gallavia.testing.MainScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.UserManager;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the "more" menu of another member's profile does: block, report, private photo access. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMoreMenuTest {
    private static final long PARIS = 1001;

    private Store store;
    private Store.Member me;
    private Store.Member lea;

    @Before
    public void members() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        me = member(store, "marc", 2, 35, "Secret-42");
        me.cityId = PARIS;
        me.searchGenders.add(1);
        lea = member(store, "lea", 1, 30, "Secret-42");
        lea.cityId = PARIS;
        lea.description = "Walks along the river, old films and good books.";
        lea.descriptionStatus = "approved";
    }

    /**
     * Each test signs in fresh; search must be open before lea can be picked from its results.
     */
    private MainActivity leasProfile() {
        MainActivity main = signIn("marc", "Secret-42");
        openMenuRow(main, "search");
        openProfileFromSearch(main, "lea");
        return main;
    }

    private MainActivity leasProfileMenu() {
        MainActivity main = leasProfile();
        openProfileMoreMenu(main);
        return main;
    }

    private static void confirm() {
        // Taps the positive button of the most recently shown dialog, which must already be open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void blockedFromTheProfileThenUnblockedFromTheBlacklist() {
        MainActivity main = leasProfileMenu();
        choosePopupMenuItem(main, "Block");
        confirm();
        waitFor("block", () -> store.blacklist(me).contains(lea.id));
        waitForAnswers(); // the app's own handling of the block, before another screen opens

        openMenuRow(main, "blacklist");
        // The blacklist screen must list exactly lea before her row is tapped.
        waitFor("blacklist", () -> pseudos(main).equals(Arrays.asList("lea")));
        row(main, "lea").performClick();
        confirm();
        // Both the store and the screen must be empty, so the unblock has to reach the server and
        // refresh the list.
        waitFor("unblock", () -> store.blacklist(me).isEmpty() && pseudos(main).isEmpty());
    }

    @Test
    public void abuseReportIsKept() {
        MainActivity main = leasProfileMenu();
        choosePopupMenuItem(main, "Report abuse");
        waitFor("report screen", () -> main.getCurrentFragment() instanceof AbuseFragment);
        // The third reason button; the stored report's type is expected to be 3.
        click(main, R.id.rb_abuse_reason_3);
        click(main, R.id.btn_report);
        waitFor("report", () -> store.abuseReports.size() == 1 && !(main.getCurrentFragment() instanceof AbuseFragment));
        Store.AbuseReport report = store.abuseReports.get(0);
        // report.type is cast to long so that all three values compare within one list of Longs.
        assertEquals(Arrays.asList(me.id, lea.id, 3L), Arrays.asList(report.reporterId, report.reportedId, (long) report.type));
        // Reporting also blocks lea, who is then marc's only blacklisted member.
        assertEquals(Collections.singleton(lea.id), store.blacklist(me));
    }

    @Test
    public void privatePhotoAccessWithdrawnAndGivenAgain() {
        // Access is seeded both ways, so the menu starts by offering to hide marc's photos.
        store.photoAccess(me).add(lea.id);
        store.photoAccess(lea).add(me.id);
        MainActivity main = leasProfile();
        // the menu offers what the profile's own load says, which comes after the search row
        waitFor("profile", () -> ((ViewProfileFragment) main.getCurrentFragment()).getUser().hasPictureAuthGiven());
        assertTrue(UserManager.getInstance().getCachedUser(lea.id).hasPictureAuthGranted());
        openProfileMoreMenu(main);
        choosePopupMenuItem(main, "Hide my private photos");
        // Withdrawal needs no dialog, whereas giving access back below does, so confirm is called
        // only there.
        waitFor("withdrawal", () -> store.photoAccess(me).isEmpty()
                && !((ViewProfileFragment) main.getCurrentFragment()).getUser().hasPictureAuthGiven());

        openProfileMoreMenu(main);
        choosePopupMenuItem(main, "Show my private photos");
        confirm();
        waitFor("access", () -> store.photoAccess(me).contains(lea.id));
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
