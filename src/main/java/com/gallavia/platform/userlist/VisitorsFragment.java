/*
 * Visitors list: a fixed route, title, icon and shortcut tab, not stacked for back navigation and
 * kept in memory. setUserItemAsNotRead forwards to the grid adapter.
 */
package com.gallavia.platform.userlist;

import android.content.Context;

import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.webservices.Route;

public class VisitorsFragment extends UserListGridFragment {
    @Override
    public boolean stackFragmentForBack() {
        return false;
    }

    @Override
    public boolean keepInMemory() {
        return true;
    }

    @Override
    public String getShortCutName() {
        return EZShortCutBar.TAB_VISITORS;
    }

    @Override
    public Route getRoute() {
        return new Route(Route.RouteEnum.ListVisitors);
    }

    @Override
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.shortcut_visit_to);
    }

    @Override
    protected String getIconName(Context context) {
        return getString(R.string.icon_paperairplane);
    }

    /**
     * Does nothing until the adapter exists, i.e. before the first page has been built.
     */
    public void setUserItemAsNotRead(long userId) {
        UserListGridAdapter adapter = getUserListGridAdapter();
        if (adapter != null)
            adapter.setUserItemAsNotRead(userId);
    }
}
