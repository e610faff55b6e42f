/*
 * Puts a control-bar background colour change in the server replacement's store, clears the Colors
 * singleton so the app loads its colours again, and signs anna in. It then waits until the tab
 * bar's background is that colour and checks that the bar's icon text does not use
 * Typeface.DEFAULT.
 */
package com.gallavia.platform.ui;

import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertNotSame;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ColorsAndFontsTest {

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    @Test
    public void theServersColoursReachTheShortcutBarAndItsIconsHaveTheAppsFont() {
        member(store, "anna", 2, 30, "Sunny-Day42");
        // "#123456" has no alpha part, so the bar is expected to show it opaque, as 0xFF123456.
        store.colorChanges.put("control-bar-background-color", "#123456");
        // A new start of the app: its colours are loaded again (kept ones, then the server's).
        ReflectionHelpers.setStaticField(Colors.class, "sInstance", null);

        MainActivity main = signIn("anna", "Sunny-Day42");
        View bar = main.findViewById(R.id.tabBar);
        // Polled, since the server's colours arrive after sign-in; a non-ColorDrawable background
        // fails the check until it is replaced.
        waitFor("the server's colour", () -> bar.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) bar.getBackground()).getColor() == 0xFF123456);
        // A font missing from the assets would be Typeface.DEFAULT.
        assertNotSame(Typeface.DEFAULT, ((TextView) bar.findViewById(R.id.iconView)).getTypeface());
    }

    @After
    public void forgetUser() {
        // Destroys the signed-in app and deletes the stored user.
        AppDriver.leave();
    }
}
