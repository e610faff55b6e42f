/*
 * Woman favorites list: a fixed route, title and shortcut tab on top of the shared grid behaviour,
 * not stacked for back navigation and kept in memory. The icon name comes from the WOMAN_FAVORITES
 * entry of PSC.Type, not from a string resource.
 */
package com.gallavia.platform.userlist;

import android.content.Context;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.webservices.Route;

public class WomanFavoritesFragment extends UserListGridFragment {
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
        return EZShortCutBar.TAB_WOMAN_FAVORITES;
    }

    @Override
    public Route getRoute() {
        return new Route(Route.RouteEnum.ListWomanFavorites);
    }

    @Override
    public String getDisplayTitle(Context context) {
        return context.getString(R.string.shortcut_woman_favorites);
    }

    @Override
    protected String getIconName(Context context) {
        return PSC.Type.WOMAN_FAVORITES.getIconName(context);
    }
}
