/*
 * Marks the filters row and defines the filter choices shown as tabs. Each filter has a title
 * resource and a web parameter, and it supplies its own request parameters and route for the
 * message list web service.
 */
package com.gallavia.platform.chat;

import com.gallavia.platform.PSC;
import com.gallavia.platform.R;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;

public class ChatMenuItemFilters extends ChatMenuItem
{
    public ChatMenuItemFilters( )
    {
        super(ItemType.FILTERS );
    }


    public enum FilterType
    {
        W_OTHER(R.string.messages_btn_filter_w_other, "all"),
        W_FAVORITES(R.string.messages_btn_filter_w_favorites, PSC.Type.WOMAN_FAVORITES.getKey()),
        M_FANS(R.string.messages_btn_filter_m_fans, PSC.Type.FANS.getKey()),
        M_FAVORITES(R.string.messages_btn_filter_m_favorites, PSC.Type.FAVORITES.getKey()),
        M_ALL(R.string.messages_btn_filter_m_all, "all");
        private int mTitleResId;
        private String mWebParam;

        FilterType(int titleResId, String webParam)
        {
            mTitleResId = titleResId;
            mWebParam=webParam;
        }

        public int getTitleResId()
        {
            return mTitleResId;
        }

        public void addWebServiceParams( EasyMap params)
        {
            // Only W_OTHER uses the pretender filter type and route; M_ALL shares its "all"
            // parameter but goes through the regular message list.
            if(this == W_OTHER)
            {
                params.put("filter-type","messagesPretendant");
            } else
            {
                params.put("filter-type","messages");
            }
            params.put("messages",mWebParam);
        }

        public Route.RouteEnum getRoute()
        {
            return this == W_OTHER ? Route.RouteEnum.ListMessagePretender : Route.RouteEnum.ListMessage;
        }
    };

}
