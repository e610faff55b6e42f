package com.gallavia.testing;

import static com.gallavia.testing.AppDriver.find;
import static com.gallavia.testing.AppDriver.idle;
import static com.gallavia.testing.AppDriver.tab;
import static com.gallavia.testing.AppDriver.waitFor;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavia.platform.MainActivity;
import com.gallavia.platform.R;
import com.gallavia.platform.menu.MenuItemLinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The main screen's side menu, member lists and profile menu, as a user reaches and reads them. */
public final class MainScreens {

    private MainScreens() {
    }

    /** Opens the side menu from the bottom bar and taps its row of this tag ("search", "blacklist"…). */
    public static void openMenuRow(MainActivity main, String tag) {
        tab(main, "menu").performClick();
        idle();
        find(main.findViewById(R.id.menuList), MenuItemLinearLayout.class, row -> tag.equals(row.getMenuId())).performClick();
        idle();
    }

    /** The member rows of the shown list (R.id.rv_userlist), each bound as the list binds it. */
    @SuppressWarnings("unchecked")
    public static List<View> rows(MainActivity main) {
        List<View> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.rv_userlist);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (holder.itemView.findViewById(R.id.tv_pseudo) != null) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    /** The pseudos of the list's rows, in order. */
    public static List<String> pseudos(MainActivity main) {
        List<String> pseudos = new ArrayList<>();
        for (View row : rows(main)) {
            pseudos.add(((TextView) row.findViewById(R.id.tv_pseudo)).getText().toString().replaceAll(",$", ""));
        }
        return pseudos;
    }

    /** The bound row of the member of this pseudo in the shown list. */
    public static View row(MainActivity main, String pseudo) {
        for (View row : rows(main)) {
            if (((TextView) row.findViewById(R.id.tv_pseudo)).getText().toString().replaceAll(",$", "").equals(pseudo)) {
                return row;
            }
        }
        throw new AssertionError("No " + pseudo + " in the list");
    }

    /** Opens the profile of a member of the search list (a tap on the photo of the row). */
    public static void openProfileFromSearch(MainActivity main, String pseudo) {
        waitFor(pseudo + " in the list", () -> pseudos(main).contains(pseudo));
        row(main, pseudo).findViewById(R.id.iv_photo).performClick();
        idle();
    }

    /** Scrolls the shown profile down to its actions and taps "more": its popup menu opens. */
    public static void openProfileMoreMenu(MainActivity main) {
        waitFor("profile actions", () -> {
            StickyListHeadersListView profile = main.findViewById(R.id.list);
            if (profile != null && profile.getCount() > 1) {
                profile.setSelection(1);
                idle();
            }
            return main.findViewById(R.id.btn_more) != null;
        });
        main.findViewById(R.id.btn_more).performClick();
        idle();
    }

    /** The titles of the popup menu last opened. */
    private static List<String> popupMenuItems(Activity activity) {
        List<String> titles = new ArrayList<>();
        ListView items = popupMenu(activity);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Taps the item of this title in the popup menu last opened. */
    public static void choosePopupMenuItem(Activity activity, String title) {
        int i = popupMenuItems(activity).indexOf(title);
        if (i < 0) {
            throw new AssertionError("No " + title + " in the menu");
        }
        ListView items = popupMenu(activity);
        items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
        idle();
    }

    /** The list of the popup window last opened. */
    public static ListView popupMenu(Activity activity) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return find(windows.get(windows.size() - 1), ListView.class, list -> true);
    }

    /** The members of the search screen's pole position strip, in order, as the strip binds them. */
    public static List<View> strip(MainActivity main) {
        RecyclerView strip = main.findViewById(R.id.poleView).findViewById(R.id.recyclerView);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = strip.getAdapter().createViewHolder(strip, strip.getAdapter().getItemViewType(i));
            strip.getAdapter().bindViewHolder(holder, i);
            if (holder.itemView.findViewById(R.id.imageView) != null) {
                items.add(holder.itemView);
            }
        }
        return items;
    }

    /** Scrolls the list to its end (where the next page is asked for). */
    public static void scrollToEnd(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_userlist);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }
}
