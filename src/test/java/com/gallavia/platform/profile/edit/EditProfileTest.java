/*
 * Signs in a seeded man who has a town and an age range, opens his own profile, and edits it
 * through the app. Each save is checked against the server's Store member. row finds a row of the
 * profile list by item class and optional title by building it through the list's adapter. edit
 * clicks a button in that row, pickTown drives the city autocomplete, and save taps save and waits
 * for the profile to return. Tests then reopen the profile to check what it renders. One test also
 * restarts the app from the splash screen and checks that it leads to the main screen.
 */
package com.gallavia.platform.profile.edit;

import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.menu;
import static com.gallavia.testing.AppDriver.screen;
import static com.gallavia.testing.AppDriver.slide;
import static com.gallavia.testing.AppDriver.tap;
import static com.gallavia.testing.AppDriver.text;
import static com.gallavia.testing.AppDriver.type;
import static com.gallavia.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.SplashActivity;
import com.gallavia.platform.profile.ProfileItemCriteriaGroup;
import com.gallavia.platform.profile.ProfileItemDescription;
import com.gallavia.platform.profile.ProfileItemSearch;
import com.gallavia.platform.profile.ProfileItemTopView;
import com.gallavia.platform.profile.ViewProfileFragment;
import com.gallavia.server.ServerReplacement;
import com.gallavia.server.Store;
import com.gallavia.testing.AppDriver;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Editing my profile, from the side menu's profile row (my profile in edit mode). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    /**
     * Town ids as the store holds them; assertions compare member city ids with these.
     */
    private static final long PARIS = 1001;
    private static final long LYON = 1003;

    private Store store;
    private Store.Member paul;
    private MainActivity main;

    /**
     * Runs before each test, so every test starts signed in as paul on his own profile. His age
     * range is 25 to 40, so criteriaAndBaseSearch can show that moving the age slider to its
     * lowest changes only the minimum.
     */
    @Before
    public void signIn() throws Exception {
        ServerReplacement.shared().reset();
        store = ServerReplacement.shared().store();
        paul = AppDriver.member(store, "paulm", 2, 30, "Sunny-Day42"); // a man
        paul.cityId = PARIS;
        paul.searchGenders.add(1); // looking for women
        paul.ageMin = 25;
        paul.ageMax = 40;
        main = AppDriver.signIn("paulm", "Sunny-Day42");
        openProfile();
    }

    @After
    public void leave() {
        AppDriver.leave();
    }

    private void openProfile() {
        menu(main, "profile");
        // The test waits for the search row's base-search edit button to show, not just for the
        // fragment, so the list is built and its edit controls are visible.
        waitFor("my profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment
                && row(ProfileItemSearch.class, null).findViewById(R.id.btn_edit_base_search).getVisibility() == View.VISIBLE);
    }

    /** The row of my profile's list showing this item (and title), as the list builds it. */
    private View row(Class<?> item, String title) {
        // The adapter is read without null checks, so this must run only once the profile list
        // exists.
        StickyListHeadersListView list = screen(main).findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by the class of the adapter's item, so all criteria groups share
            // one class and are told apart by title.
            if (item.isInstance(adapter.getItem(i))) {
                // A fresh, detached row built by the adapter; its buttons carry the adapter's
                // listeners, so clicking them acts like clicking on screen.
                View row = adapter.getView(i, null, list.getWrappedList());
                // With a title, a row matches only if some tv_title in it shows exactly that text;
                // for example, "Appearance" picks that criteria group over the others.
                if (title == null || AppDriver.find(row, v -> v.getId() == R.id.tv_title
                        && title.contentEquals(((TextView) v).getText())) != null) {
                    return row;
                }
            }
        }
        // With no match the result is null, and callers then fail on findViewById.
        return null;
    }

    private void edit(Class<?> item, String title, int button) {
        row(item, title).findViewById(button).performClick();
        // Lets the click's posted work, such as opening the edit screen, run before the next step
        // reads the screen.
        idle();
    }

    /** Clears the town of the screen's place picker, types the start of another and picks the first offered. */
    private void pickTown(String start) {
        AutoCompleteTextView city = screen(main).findViewById(R.id.et_location_city);
        city.setText("");
        city.setText(start);
        // Completions arrive through the looper, so the test waits until the adapter offers at
        // least one town.
        waitFor("town completion", () -> city.getAdapter() != null && city.getAdapter().getCount() > 0);
        // Calls the listener directly with null views and position 0, picking the first offer;
        // only the position is meaningful here.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
    }

    private void save() {
        tap(main, R.id.btn_save);
        // Waits only for the profile fragment; tests read the store right after this returns.
        waitFor("my profile", () -> main.getCurrentFragment() instanceof ViewProfileFragment);
    }

    @Test
    public void nameBirthDatePlaceAndDescription() {
        edit(ProfileItemTopView.class, null, R.id.btn_edit);
        // The edit screen fills its fields after it opens, so the test waits for the birth-date
        // block to show.
        waitFor("what may change", () -> screen(main).findViewById(R.id.vg_birthdate_wrapper).getVisibility() == View.VISIBLE);
        type(main, R.id.et_pseudo, "paulmartin");
        tap(main, R.id.tv_birthdate_placeholder);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so (1990, 2, 14) is 14 March 1990, the
        // LocalDate.of(1990, 3, 14) checked after saving.
        picker.updateDate(1990, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTown("ly");
        ((Spinner) screen(main).findViewById(46).findViewWithTag("spinner")).setSelection(2); // eye colour
        save();
        assertEquals("paulmartin", paul.displayName);
        assertEquals(LocalDate.of(1990, 3, 14), paul.bornDate);
        assertEquals(LYON, (long) paul.cityId);
        // Paul started with no criteria, so the single spinner choice leaves exactly one.
        assertEquals(1, paul.criteria.size());

        // The description is edited from its own row, separately from the top view.
        edit(ProfileItemDescription.class, null, R.id.btn_edit);
        ((EditText) screen(main).findViewById(R.id.et_description)).setText("Fond of long walks and old films.");
        save();

        // My profile, opened again, shows what the server saved.
        openProfile();
        View top = row(ProfileItemTopView.class, null);
        assertNotNull(text(top, "paulmartin"));
        // The expected age is built with the same plural resource and paul.age(), so the text
        // matches whatever day the test runs.
        assertNotNull(text(top, main.getResources().getQuantityString(R.plurals.year, paul.age(), paul.age())));
        assertNotNull(text(top, "Lyon"));
        assertNotNull(text(row(ProfileItemDescription.class, null), "Fond of long walks and old films."));

        // The next start signs in again under the new name.
        ConnectedUser.forget();
        // The splash activity is built directly. Once it is finishing, the next activity it
        // started must be MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("main screen", splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstTown() {
        // A member with no town yet pastes one's name and picks it: it is saved.
        Store.Member anne = AppDriver.member(store, "annel", 1, 28, "Sunny-Day42");
        // Replaces paul's session from setup; helpers read main, so they now act on Anne's screen.
        main = AppDriver.signIn("annel", "Sunny-Day42");
        openProfile();
        edit(ProfileItemTopView.class, null, R.id.btn_edit);
        pickTown("Lyon");
        save();
        assertEquals(LYON, (long) anne.cityId);
    }

    @Test
    public void criteriaAndBaseSearch() {
        edit(ProfileItemCriteriaGroup.class, "Appearance", R.id.btn_edit);
        ((Spinner) screen(main).findViewById(52).findViewWithTag("spinner")).setSelection(3); // body
        save();
        // A fresh store per test means this test's body choice is paul's only criterion id.
        assertEquals("[342]", paul.criteria.toString());

        // My base search (on this channel a man looks for women only): from 18, around Lyon within 100 km.
        edit(ProfileItemSearch.class, null, R.id.btn_edit_base_search);
        // Position 0 moves the age slider to its lowest value, 18. The maximum stays 40 from
        // setup.
        slide(screen(main).findViewById(R.id.sl_age), 0);
        pickTown("ly");
        // Distance slider position 1 is saved as a 100 km search range.
        slide(screen(main).findViewById(R.id.sl_distance), 1);
        save();
        assertEquals(18, paul.ageMin);
        assertEquals(40, paul.ageMax);
        assertEquals(LYON, (long) paul.searchCityId);
        assertEquals(100, paul.searchRange);

        // My profile, opened again, shows them.
        openProfile();
        // The row is rebuilt from the reopened profile, so its text comes from what the server
        // returned.
        String search = row(ProfileItemSearch.class, null).<TextView>findViewById(R.id.tv_base_search).getText().toString();
        assertTrue(search, search.contains("between 18 and 40") && search.contains("Lyon"));
        assertNotNull(text(row(ProfileItemCriteriaGroup.class, "Appearance"), "Body Athletic"));
    }
}
