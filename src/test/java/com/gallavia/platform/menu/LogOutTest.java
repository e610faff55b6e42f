/*
 * Drives log-out end to end under Robolectric. A member is seeded in the shared server's store and
 * signed in, then the test opens the menu tab, taps the log-out row and accepts the confirmation
 * dialog. It then checks that the main activity is finishing, that the login activity is the next
 * one started, and that the preferences hold no connected user. The shared server is reset at the
 * start and AppDriver.leave runs afterwards, so state from other tests does not carry over.
 */
package com.gallavia.platform.menu;

import static com.gallavia.testing.AppDriver.find;
import static com.gallavia.testing.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.login.LoginActivity;
import com.gallavia.platform.prefs.Prefs;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.platform.ui.ShortCutButton;
import com.gallavia.server.ServerReplacement;
import com.gallavia.testing.AppDriver;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Test
    public void logOutFromTheSideMenuWipesTheUserAndOpensLogin() throws Exception {
        ServerReplacement.shared().reset();
        AppDriver.member(ServerReplacement.shared().store(), "bobby", 2, 30, "Brisk-Walk7");
        MainActivity main = AppDriver.signIn("bobby", "Brisk-Walk7");

        View screen = main.getWindow().getDecorView();
        find(screen, ShortCutButton.class, tab -> EZShortCutBar.TAB_MENU.equals(tab.getName())).performClick();
        // The main looper's clock is moved a full second ahead, so that delayed work posted by the
        // tab click runs before the log-out row is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(screen, MenuItemLinearLayout.class, row -> MenuFragment.MENU_LOGOUT.equals(row.getMenuId())).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Prefs.getConnectedUser(main));
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
