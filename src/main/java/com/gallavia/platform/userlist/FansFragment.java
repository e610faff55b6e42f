/*
 * Configures the Fans user list. It requests the ListFans route and takes its title and icon from
 * PSC.Type.FANS, but its shortcut name comes from the EZShortCutBar.TAB_FANS tab constant rather
 * than from a PSC counter name.
 */
package com.gallavia.platform.userlist;

import android.content.Context;

import com.gallavia.platform.PSC;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.webservices.Route;

/**
 * @brief User list controller of 'Fans' user list.
 */
public class FansFragment extends UserListGridFragment
{
    @Override
    public boolean stackFragmentForBack()
    {
        // no need to back on this list
        return false;
    }

    @Override
    public boolean keepInMemory()
    {
        return true;
    }

    @Override
    public String getShortCutName()
    {
        return EZShortCutBar.TAB_FANS;
    }

    /**
     * A new Route is built on each call, so no instance is shared between callers.
     */
    @Override
    public Route getRoute()
    {
        return new Route(Route.RouteEnum.ListFans);
    }

    @Override
    public String getDisplayTitle(Context context)
    {
        return PSC.Type.FANS.getDisplayName(context);
    }

    @Override
    protected String getIconName(Context context)
    {
        return PSC.Type.FANS.getIconName(context);
    }
}
