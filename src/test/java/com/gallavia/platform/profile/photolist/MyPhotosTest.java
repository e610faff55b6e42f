/*
 * Seeds marc with two JPEG photos, signs in and opens his photo viewer. It then drives the
 * viewer's settings popup on the current page, in this order: make main, make private, make
 * public, and delete with confirmation. After each action it polls until the Store photo's access
 * value, and for most steps the viewer's state, show the change. The order matters, because making
 * a photo main moves it to the first page, so later steps act on the other photo.
 */
package com.gallavia.platform.profile.photolist;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.MainScreens.choosePopupMenuItem;
import static com.gallavia.testing.PhotoScreens.jpeg;
import static com.gallavia.testing.PhotoScreens.openMyProfile;
import static com.gallavia.testing.PhotoScreens.openPhotos;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My photos in the viewer: main, private, public, deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {
    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    @Test
    public void makeMainPrivatePublicThenDelete() {
        Store.Member me = member(store, "marc", 2, 35, "Secret-42");
        // The first photo added opens on page 0 and the second on page 1.
        Store.Photo first = store.addPhoto(me, "image/jpeg", jpeg(100, 100));
        Store.Photo second = store.addPhoto(me, "image/jpeg", jpeg(100, 100));
        MainActivity main = signIn("marc", "Secret-42");
        openMyProfile(main);
        ViewPager pager = openPhotos(main);

        // With the second photo current, making it main sets its access to "default" and the old
        // main's to "all", and the viewer moves it to page 0.
        pager.setCurrentItem(1);
        idle();
        settings(main, "Make main photo");
        waitFor("main photo", () -> "default".equals(second.access) && "all".equals(first.access)
                && pager.getCurrentItem() == 0 && main.findViewById(R.id.vg_main_indicator).getVisibility() == View.VISIBLE);

        // After that reorder, page 1 holds the first photo, so the privacy steps act on it.
        pager.setCurrentItem(1);
        idle();
        settings(main, "Make private");
        waitFor("private photo", () -> "private".equals(first.access)
                && main.findViewById(R.id.vg_private_indicator).getVisibility() == View.VISIBLE);
        // The page is not changed, so the first photo is made public again.
        settings(main, "Make public");
        waitFor("public photo", () -> "all".equals(first.access)
                && main.findViewById(R.id.vg_private_indicator).getVisibility() == View.GONE);

        settings(main, "Delete");
        // Deleting asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main photo is left, both in the store and among the viewer's pages.
        waitFor("deletion", () -> me.photoIds.equals(Arrays.asList(second.id)) && pager.getAdapter().getCount() == 1);
    }

    /**
     * Opens the viewer's settings button and picks the popup item with this title.
     */
    private static void settings(MainActivity main, String item) {
        click(main, R.id.btn_settings);
        choosePopupMenuItem(main, item);
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
