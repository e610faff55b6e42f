/*
 * Configures the Gay fans user list. It requests the ListGayFans route and takes its title and
 * icon from PSC.Type.GAY_FANS, while its shortcut name is the fixed EZShortCutBar.TAB_GAY_FANS tab
 * constant.
 */
package com.gallavia.platform.userlist;

import android.content.Context;

import com.gallavia.platform.PSC;
import com.gallavia.platform.ui.EZShortCutBar;
import com.gallavia.webservices.Route;

/**
 * @brief User list controller of 'Fans gay' user list.
 */
public class GayFansFragment extends UserListGridFragment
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

    /**
     * A tab constant is used here, whereas the Favorites and Lesbian fans lists return their PSC
     * counter name.
     */
    @Override
    public String getShortCutName()
    {
        return EZShortCutBar.TAB_GAY_FANS;
    }

    @Override
    public Route getRoute()
    {
        return new Route(Route.RouteEnum.ListGayFans);
    }

    @Override
    public String getDisplayTitle(Context context)
    {
        return PSC.Type.GAY_FANS.getDisplayName(context);
    }

    @Override
    protected String getIconName(Context context)
    {
        return PSC.Type.GAY_FANS.getIconName(context);
    }
}
