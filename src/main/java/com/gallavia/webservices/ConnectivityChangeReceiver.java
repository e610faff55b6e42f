/*
 * On each broadcast, if WebServices reports internet access, notifies the Jabber singleton that
 * connectivity returned; the intent is not inspected and offline broadcasts are ignored.
 */
package com.gallavia.webservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavia.webservices.jabber.Jabber;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WebServices.isConnectedToInternet(context)) {
            Jabber jabber = Jabber.getInstance();
            jabber.onConnectivityIsBack(context);
        }
    }
}
