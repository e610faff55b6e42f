/*
 * Checks the search screen's pole strip. It loads a first page of 20 members, loads the rest when
 * scrolled to its end, and tapping a strip member opens her profile. Twenty-two members with a
 * photo each are stored after marc, so the strip needs two pages.
 */
package com.gallavia.platform.poleposition;

import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.MainScreens.strip;

import android.support.v7.widget.RecyclerView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.MainScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pole position strip of the search screen, page after page. */
@RunWith(RobolectricTestRunner.class)
public class PoleStripTest {

    @Test
    public void theStripPagesOnAndAMemberOpensHerProfile() throws Exception {
        ServerReplacement.shared().reset();
        Store store = ServerReplacement.shared().store();
        member(store, "marc", 2, 35, "Secret-42").searchGenders.add(1);
        Store.Member first = null;
        for (int i = 0; i < 22; i++) { // the first stored is the last shown (newest first), on the second page
            Store.Member woman = member(store, "w" + i, 1, 30, "x");
            store.addPhoto(woman, "image/jpeg", new byte[] {1});
            first = first == null ? woman : first;
        }
        MainActivity main = signIn("marc", "Secret-42");
        MainScreens.openMenuRow(main, "search");
        waitFor("first page", () -> strip(main).size() == 20);
        RecyclerView list = main.findViewById(R.id.poleView).findViewById(R.id.recyclerView);
        // Scrolling to the last loaded item is what asks for the next page; the remaining two
        // members then arrive.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        waitFor("second page", () -> strip(main).size() == 22);
        // Index 21 is the last of the 22 shown, which by the loop's comment is the first member
        // stored.
        strip(main).get(21).performClick();
        // The id is copied into a local because first is reassigned in the loop, so the lambda
        // cannot capture it.
        long id = first.id;
        waitFor("her profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && ((ViewProfileFragment) main.getCurrentFragment()).getUser().getUserId() == id);
    }

    @After
    public void leave() {
        AppDriver.leave();
    }
}
