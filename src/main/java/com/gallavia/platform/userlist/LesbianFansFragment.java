/*
 * Configures the Lesbian fans user list from the ListLesbianFans route. Its title, icon and
 * shortcut name all come from PSC.Type.LESBIAN_FANS, with the shortcut taken from the counter
 * name.
 */
package com.gallavia.platform.userlist;

import android.content.Context;

import com.gallavia.platform.PSC;
import com.gallavia.webservices.Route;

/**
 * @brief User list controller of 'Fans lesbian' user list.
 */
public class LesbianFansFragment extends UserListGridFragment
{
    /**
     * Returns true, as Favorites does, so this list is stacked for back navigation, unlike the two
     * other fans lists.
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
        return PSC.Type.LESBIAN_FANS.getCounterName();
    }

    @Override
    public Route getRoute()
    {
        return new Route(Route.RouteEnum.ListLesbianFans);
    }

    @Override
    public String getDisplayTitle(Context context)
    {
        return PSC.Type.LESBIAN_FANS.getDisplayName(context);
    }

    @Override
    protected String getIconName(Context context)
    {
        return PSC.Type.LESBIAN_FANS.getIconName(context);
    }
}
