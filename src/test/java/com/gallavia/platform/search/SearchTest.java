/*
 * Runs the base search and the around-me search against members built in the reset server
 * replacement, each signed in as marc, and reads the result pseudos from the list. The first test
 * checks paging at 20 results a page, then saves options (an age slider tap, a Lyon town
 * completion, photo only, a blue-eyes criterion) and expects the results to narrow to dora. The
 * second grants fine location and enables a GPS provider with no position, then checks the
 * no-position dialog, ordering by distance from Marseille, and recovery after a refresh loses the
 * position. The tap and choose helpers drive the slider and the list dialogs.
 */
package com.gallavia.platform.search;

import static com.gallavia.testing.AppDriver.click;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.member;
import static com.gallavia.testing.AppDriver.signIn;
import static com.gallavia.testing.AppDriver.waitFor;
import static com.gallavia.testing.MainScreens.openMenuRow;
import static com.gallavia.testing.MainScreens.pseudos;
import static com.gallavia.testing.MainScreens.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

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
import org.robolectric.shadows.ShadowDialog;

/** Search from a signed-in start, against the server replacement's members. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Town ids set as members' cityId in the fixtures below.
     */
    private static final long PARIS = 1001;
    private static final long MARSEILLE = 1002;
    private static final long LYON = 1003;
    private static final long TOULON = 1015;
    /**
     * Criterion values for eye colour added to a member's criteria; the options step picks "blue",
     * which matches BLUE_EYES.
     */
    private static final int BLUE_EYES = 201;
    private static final int BROWN_EYES = 203;

    private Store store;

    @Before
    public void server() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
    }

    /**
     * Every woman has gender 1 and the same password; only when photo is true does she get a
     * one-byte JPEG, so the photo-only option can tell members apart.
     */
    private Store.Member woman(String pseudo, int age, long city, boolean photo, int eyes) {
        Store.Member m = member(store, pseudo, 1, age, "Secret-42");
        m.cityId = city;
        m.criteria.add(eyes);
        if (photo) {
            store.addPhoto(m, "image/jpeg", new byte[] {1});
        }
        return m;
    }

    @Test
    public void resultsPageAndOptionsChangeThem() {
        // marc is a man (gender 2) whose base search is gender 1, aged 25 to 45.
        Store.Member me = member(store, "marc", 2, 35, "Secret-42");
        me.cityId = PARIS;
        me.searchGenders.add(1);
        me.ageMin = 25;
        me.ageMax = 45;
        List<String> paris = new ArrayList<>();
        // i runs from 0 to 20 inclusive, giving 21 women p00 to p20, all 30 and in Paris; the zero
        // padding keeps the expected list in creation order.
        for (int i = 0; i <= 20; i++) {
            paris.add(woman(String.format("p%02d", i), 30, PARIS, false, BROWN_EYES).displayName);
        }
        woman("bea", 60, PARIS, true, BLUE_EYES); // older than his base search
        store.blacklist(me).add(woman("kim", 30, PARIS, false, BROWN_EYES).id); // he blocked her
        store.blacklist(woman("liz", 30, PARIS, false, BROWN_EYES)).add(me.id); // she blocked him
        member(store, "carl", 2, 30, "x").cityId = PARIS; // a man
        // Of the Lyon members only dora passes every option saved below: gus is a man, hana has
        // brown eyes, ines no photo, and jade is 40.
        woman("dora", 60, LYON, true, BLUE_EYES);
        member(store, "gus", 2, 60, "x").cityId = LYON;
        woman("hana", 60, LYON, true, BROWN_EYES);
        woman("ines", 60, LYON, false, BLUE_EYES);
        woman("jade", 40, LYON, true, BLUE_EYES);

        // His base search: women of 25 to 45 within 55 km of Paris, 20 a page, the next on scrolling.
        MainActivity main = signIn("marc", "Secret-42");
        openMenuRow(main, "search");
        // The first page holds p00 to p19; scrolling to the end loads p20 alone.
        waitFor("first page", () -> pseudos(main).size() == 20);
        assertEquals(paris.subList(0, 20), pseudos(main));
        scrollToEnd(main);
        waitFor("second page", () -> pseudos(main).size() == 21);
        assertEquals(paris, pseudos(main));

        // Options: from 58 years (a tap on the age slider), around Lyon, with photo, blue eyes; the
        // genders stay his (this channel offers one to search, so the picker has no choice).
        click(main, R.id.actionBarOptions);
        // The save button appearing means the options screen is in.
        waitFor("options", () -> main.findViewById(R.id.btn_save) != null);
        View ages = main.findViewById(R.id.sl_age);
        // A tap at 40/81 of the slider's width moves the nearest pin there; the label check below
        // shows it lands on 58.
        tap(ages, ages.getWidth() * 40f / 81);
        assertEquals("58 to 99 years", ((TextView) main.findViewById(R.id.tv_age_value)).getText().toString());
        AutoCompleteTextView city = main.findViewById(R.id.et_location_city);
        // Typing "ly" starts town completion; the first suggestion is then picked by calling the
        // click listener directly with position 0.
        city.setText("ly");
        waitFor("town completion", () -> city.getAdapter() != null && city.getAdapter().getCount() > 0);
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        click(main, R.id.cb_with_photo_only);
        // Adding a criterion opens a list dialog of criterion names, where "Eye colour" is chosen.
        click(main, R.id.btn_add_criteria);
        choose(ShadowDialog.getLatestDialog(), "Eye colour");
        // The first child of the criteria wrapper is the criterion just added; its multispinner
        // opens the dialog of values.
        View criterion = ((ViewGroup) main.findViewById(R.id.vg_criterias_wrapper)).getChildAt(0);
        criterion.findViewWithTag("multispinner").performClick();
        idle();
        Dialog values = ShadowDialog.getLatestDialog();
        choose(values, "blue");
        // buttonView confirms the multi-choice dialog's picks.
        values.findViewById(R.id.buttonView).performClick();
        idle();
        click(main, R.id.btn_save);
        // Saving reruns the search with the options; the expected list is exactly dora.
        waitFor("new results", () -> pseudos(main).equals(Arrays.asList("dora")));
    }

    @Test
    public void aroundMeComesByDistanceFromTheDevice() {
        Store.Member me = member(store, "marc", 2, 35, "Secret-42");
        me.cityId = PARIS;
        me.searchGenders.add(1);
        woman("pia", 30, PARIS, false, BLUE_EYES);
        woman("lola", 30, LYON, false, BLUE_EYES);
        // nora's town is cleared, so she has no distance and is expected last.
        woman("nora", 30, PARIS, false, BLUE_EYES).cityId = null;
        woman("tina", 30, TOULON, false, BLUE_EYES);
        woman("marie", 30, MARSEILLE, false, BLUE_EYES);
        // The permission is granted and GPS is enabled, but no last known location is set yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // No position yet: the app says so.
        MainActivity main = signIn("marc", "Secret-42");
        openMenuRow(main, "search_geoloc");
        // With no position, opening around-me shows an alert carrying the nolocation message.
        AlertDialog noPosition = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.userlocation_nolocation_message), shadowOf(noPosition).getMessage().toString());

        // In Marseille, and retry: the nearest first, members without a town last.
        Location marseille = new Location(LocationManager.GPS_PROVIDER);
        // A fix near Marseille: the expected order is marie (Marseille), tina (Toulon), lola
        // (Lyon), pia (Paris), then nora with no town.
        marseille.setLatitude(43.30);
        marseille.setLongitude(5.37);
        marseille.setAccuracy(20);
        marseille.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, marseille);
        // The dialog's positive button retries with the position now set.
        noPosition.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("results", () -> pseudos(main).equals(Arrays.asList("marie", "tina", "lola", "pia", "nora")));

        // Lost on a refresh, the user leaves; with a position again the reopened search shows its list.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ((SearchGeolocFragment) main.getCurrentFragment()).onRefresh();
        // The refresh finds no position and shows the dialog again; its negative button leaves the
        // search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The position is restored before reopening, so the reopened search shows its list rather
        // than the dialog.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, marseille);
        openMenuRow(main, "search_geoloc");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rv_userlist).getVisibility());
    }

    /** A short tap at x on a view. */
    private static void tap(View view, float x) {
        // Down and up share one timestamp at y = 5, so the slider sees a tap, not a drag; idling
        // lets it handle both events.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    /** Taps the row of this title in a list dialog (EZSpinnerDialog, EZMultiSpinnerDialog). */
    private static void choose(Dialog dialog, String title) {
        // Each row is built afresh with getView; the title may be in textView or titleView,
        // depending on the dialog.
        ListView list = dialog.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.textView) != null ? row.findViewById(R.id.textView) : row.findViewById(R.id.titleView);
            if (title.equalsIgnoreCase(text.getText().toString())) {
                // Multi-choice rows toggle through their wrapper view; plain list rows take an
                // item click.
                View wrapper = row.findViewById(R.id.vg_multispinner_item_wrapper);
                if (wrapper != null) {
                    wrapper.performClick();
                } else {
                    list.performItemClick(row, i, i);
                }
                idle();
                return;
            }
        }
        // Reached only when no row's text matches the title, ignoring case.
        throw new AssertionError("No " + title + " in the dialog");
    }

    @After
    public void forgetUser() {
        AppDriver.leave();
    }
}
