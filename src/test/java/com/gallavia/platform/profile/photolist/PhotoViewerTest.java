/*
 * Seeds marc and lea, adds photos and likes in each test, and drives the photo viewer. The first
 * test checks the likers counter and list on marc's own photo and opens lea's profile from that
 * list. On lea's photos it then likes and unlikes her main photo, and on the private one asks for
 * access, which lands in chat with a prefilled message. The second test likes a photo after access
 * to it was withdrawn. The like shows at once on the cached Photo and is undone when a new toast
 * signals the refusal. loadedWidths reads the widths of decoded bitmaps to tell which pictures
 * have loaded.
 */
package com.gallavia.platform.profile.photolist;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.AppDriver.waitForAnswers;
import static com.gallavia.testing.MainScreens.openMenuRow;
import static com.gallavia.testing.MainScreens.openProfileFromSearch;
import static com.gallavia.testing.MainScreens.popupMenu;
import static com.gallavia.testing.PhotoScreens.jpeg;
import static com.gallavia.testing.PhotoScreens.openMyProfile;
import static com.gallavia.testing.PhotoScreens.openPhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.Photo;
import com.gallavia.platform.R;
import com.gallavia.platform.UserManager;
import com.gallavia.platform.chat.ChatFragment;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The photo viewer: another member's photos (like, unlike, ask for the private ones) and who likes mine. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    /**
     * The city id both members get in likeRefusedIsUndone, so lea shows up in marc's search.
     */
    private static final long PARIS = 1001;

    private Store store;
    private Store.Member me;
    private Store.Member lea;

    @Before
    public void members() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        me = member(store, "marc", 2, 35, "Secret-42");
        lea = member(store, "lea", 1, 30, "Secret-42");
    }

    @Test
    public void whoLikesMineThenSwipeLikeUnlikeAndAskForPrivatePhotos() {
        Store.Photo mine = store.addPhoto(me, "image/jpeg", jpeg(200, 200));
        Store.Member julie = member(store, "julie", 1, 28, "Secret-42");
        // Two likers on marc's only photo give the counter its "2".
        store.photoLikes(mine).addAll(Arrays.asList(lea.id, julie.id));
        Store.Photo leasMain = store.addPhoto(lea, "image/jpeg", jpeg(300, 200));
        store.addPhoto(lea, "image/jpeg", jpeg(120, 160));
        // Lea's third photo is private, so the viewer shows three pages and only two pictures
        // load.
        store.addPhoto(lea, "image/jpeg", jpeg(100, 100)).access = "private";
        MainActivity main = signIn("marc", "Secret-42");
        openMyProfile(main);
        openPhotos(main);
        waitFor("likers", () -> main.findViewById(R.id.btn_like_list).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) main.findViewById(R.id.btn_like_list_counter)).getText().toString());
        click(main, R.id.btn_like_list);
        ListView likers = popupMenu(main);
        assertEquals(2, likers.getAdapter().getCount());
        // Position 1 of the likers list shows lea; clicking it opens her profile.
        View row = likers.getAdapter().getView(1, null, likers);
        assertEquals("lea", ((TextView) row.findViewById(R.id.tv_pseudo)).getText().toString());
        likers.performItemClick(row, 1, 1);
        idle();
        assertEquals(lea.id, (long) ((ViewProfileFragment) main.getCurrentFragment()).getUser().getUserId());

        ViewPager pager = openPhotos(main);
        assertEquals(3, pager.getAdapter().getCount());
        // Widths 300 and 120 come from lea's two public photos; the private page is not expected
        // to show a picture.
        waitFor("photos", () -> loadedWidths(pager).containsAll(Arrays.asList(300, 120)));
        waitForAnswers(); // the likes the viewer asked for on opening, which it shows over a click's

        // The viewer opens on lea's main photo, and the same button toggles: the first click adds
        // marc's like and the second removes it.
        click(main, R.id.btn_like);
        waitFor("like", () -> store.photoLikes(leasMain).contains(me.id));
        click(main, R.id.btn_like);
        waitFor("unlike", () -> store.photoLikes(leasMain).isEmpty());

        pager.setCurrentItem(2);
        idle();
        // The private page hides the like button and shows an ask-permission button inside the
        // pager page.
        assertEquals(View.GONE, main.findViewById(R.id.btn_like).getVisibility());
        pager.findViewById(R.id.btn_ask_permission).performClick();
        idle();
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        TextView message = main.getCurrentFragment().getView().findViewWithTag("editTextView");
        // Asking opens the chat with lea, with the message field filled from the string resource.
        assertEquals(main.getString(R.string.photolist_private_askmessage), message.getText().toString());
    }

    @Test
    public void likeRefusedIsUndone() {
        me.cityId = lea.cityId = PARIS;
        me.searchGenders.add(1);
        store.addPhoto(lea, "image/jpeg", jpeg(100, 100));
        store.addPhoto(lea, "image/jpeg", jpeg(100, 100)).access = "private";
        // Marc is granted access to lea's private photo, so the second page is the private one and
        // can be liked.
        store.photoAccess(lea).add(me.id);
        MainActivity main = signIn("marc", "Secret-42");
        openMenuRow(main, "search");
        openProfileFromSearch(main, "lea");
        ViewPager pager = openPhotos(main);
        pager.setCurrentItem(1);
        idle();

        // Cleared after the viewer opened but before the click, so the page is still shown while
        // the server refuses.
        store.photoAccess(lea).clear(); // withdrawn meanwhile: the server refuses the like
        // The count before the click; a larger count later signals the refusal.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.btn_like).performClick(); // the answer waits for the looper
        // The cached user's Photo object the viewer marked liked at once, before the server
        // answered.
        Photo liked = UserManager.getInstance().getCachedUser(lea.id).getPhotos(true).get(1);
        assertTrue(liked.isLikedByConnectedUser());
        waitFor("refusal", () -> ShadowToast.shownToastCount() > toasts);
        // The same object is unmarked once the refusal arrives.
        assertFalse(liked.isLikedByConnectedUser());
    }

    /** The widths of the pictures the pages show, as decoded from the picture host's answers. */
    private static Set<Integer> loadedWidths(ViewPager pager) {
        // Only pages the pager currently has as children are read, and only ImageViews holding a
        // BitmapDrawable count.
        Set<Integer> widths = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView photo = pager.getChildAt(i).findViewById(R.id.pv_photo);
            if (photo != null && photo.getDrawable() instanceof BitmapDrawable) {
                widths.add(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
            }
        }
        return widths;
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
