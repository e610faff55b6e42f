/*
 * Configures the Favorites user list from the ListFavorites route. Its title, icon and shortcut
 * name all come from PSC.Type.FAVORITES, with the shortcut name being that type's counter name.
 */
package com.gallavia.platform.userlist;

import android.content.Context;

import com.gallavia.platform.PSC;
import com.gallavia.webservices.Route;

/**
 * @brief User list controller of 'Favorites' user list.
 */
public class FavoritesFragment extends UserListGridFragment
{
    /**
     * Returns true, unlike the Fans and Gay fans lists, so this list is stacked for back
     * navigation.
     */
    @Override
    public boolean stackFragmentForBack()
    {
        return true;
    }

    @Override
    public boolean keepInMemory()
    {
        return true;
    }

    @Override
    public String getShortCutName()
    {
        return PSC.Type.FAVORITES.getCounterName();
    }

    @Override
    public Route getRoute()
    {
        return new Route(Route.RouteEnum.ListFavorites);
    }

    @Override
    public String getDisplayTitle(Context context)
    {
        return PSC.Type.FAVORITES.getDisplayName(context);
    }

    @Override
    protected String getIconName(Context context)
    {
        return PSC.Type.FAVORITES.getIconName(context);
    }
}
