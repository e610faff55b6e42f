/*
 * Drives the speed flirt card stack and checks what each vote leaves in the server replacement's
 * store. topCard reads the pseudo of the card on top, or null once the stack is gone. For a man, a
 * yes on the first card stores a pretender interaction and a no on the last stores a speedflirt
 * "no", after which the no-result text shows. For a woman, her pretenders come from fan-list
 * requests made on other members' devices. A yes stores a selection and lowers her badge, and once
 * her free votes are spent a no is refused: a dialog shows, the card comes back and nothing is
 * stored.
 */
package com.gallavia.platform.speedflirt;

import static com.gallavia.testing.AppDriver.badge;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.tap;
import static com.gallavia.testing.AppDriver.text;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;
import com.gallavia.testing.OtherDevice;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Speed flirt: the cards, yes and no votes, the credit each vote takes, the end of the cards. */
@RunWith(RobolectricTestRunner.class)
public class SpeedFlirtTest {
    /**
     * One password for every member, used both to create them and to sign in.
     */
    private static final String PASSWORD = "Secret-42";

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    /** The pseudo of the card on top, null when none. */
    private static String topCard(MainActivity main) {
        SwipeFlingAdapterView cards = main.findViewById(R.id.swipe_container);
        View top = cards == null || !cards.isShown() ? null : cards.getSelectedView();
        return top == null ? null : ((TextView) top.findViewById(R.id.tv_pseudo)).getText().toString();
    }

    @Test
    public void aManVotesUntilNoCardIsLeft() throws Exception {
        Store.Member marc = member(store, "marc", 2, 35, PASSWORD);
        marc.searchGenders.add(1);
        Store.Member ada = member(store, "ada", 1, 30, PASSWORD);
        Store.Member bea = member(store, "bea", 1, 31, PASSWORD);
        // carl has gender 2, outside marc's search, so only ada and bea give cards.
        member(store, "carl", 2, 30, PASSWORD); // not of a gender he searches

        MainActivity main = signIn("marc", PASSWORD); // speed flirt is his first tab
        // bea, created after ada, is expected on top first.
        waitFor("first card", () -> "bea".equals(topCard(main)));
        tap(main, R.id.btn_right);
        // The right button is a yes: a pretender interaction from marc to bea is stored and ada
        // comes on top.
        waitFor("yes", () -> store.interaction("pretender", marc, bea) != null && "ada".equals(topCard(main)));
        tap(main, R.id.btn_left);
        // The left button on the last card is a no: the men's no-result text appears, and the vote
        // is stored as a speedflirt "no" with no pretender record.
        waitFor("no result", () -> text(main.getWindow().getDecorView(), main.getString(R.string.speedflirt_noresult_man)) != null
                && store.interaction("speedflirt", marc, ada) != null);
        assertEquals("no", store.interaction("speedflirt", marc, ada).text);
        assertEquals(null, store.interaction("pretender", marc, ada));
    }

    @Test
    public void aWomansVoteTakesACreditGivenBackWhenRefused() throws Exception {
        Store.Member lea = member(store, "lea", 1, 30, PASSWORD);
        lea.searchGenders.add(2);
        Store.Member tom = member(store, "tom", 2, 33, PASSWORD);
        Store.Member max = member(store, "max", 2, 36, PASSWORD);
        // tom and max each add lea to their fan list from their own device, which makes them her
        // two pretenders (badge "2").
        new OtherDevice(store, tom).call("POST", "/ws/list/fanlist", "userIdTo=" + lea.id);
        new OtherDevice(store, max).call("POST", "/ws/list/fanlist", "userIdTo=" + lea.id);

        MainActivity main = signIn("lea", PASSWORD); // her pretenders are her first tab
        waitFor("her bar", () -> AppDriver.tab(main, "pretender") != null);
        waitFor("her pretenders", () -> "2".equals(badge(main, "pretender")) && "tom".equals(topCard(main)));
        tap(main, R.id.btn_right);
        // A woman's yes is stored as a selection, and her pretender badge drops from 2 to 1.
        waitFor("tom selected", () -> store.interaction("selection", lea, tom) != null && "max".equals(topCard(main)));
        assertEquals("1", badge(main, "pretender"));

        // Her free votes of the day are used: the vote is refused, the card and the credit come back.
        for (int i = 1; i < 10; i++) { // 10 free votes a day
            store.interact("speedflirt", lea, tom, null, "no");
        }
        tap(main, R.id.btn_left);
        // The refused vote opens a dialog; max stays on top, the badge stays at 1 and no
        // speedflirt interaction for max is stored.
        waitFor("paywall", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        waitFor("card back", () -> "max".equals(topCard(main)));
        assertEquals("1", badge(main, "pretender"));
        assertTrue(store.interaction("speedflirt", lea, max) == null);
    }

    @After
    public void leave() {
        // Destroys the signed-in app and deletes the stored user before the next test.
        AppDriver.leave();
    }
}
