package com.gallavia.platform.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.alert.AlertManager;

/**
 * Receives the GCM pushes (declared in the manifest for com.google.android.c2dm.intent.RECEIVE,
 * sent with com.google.android.c2dm.permission.SEND). Each key of the push's data is an extra:
 * eventType, direction, type and item, as in the chat server's alerts. AlertManager shows it as a
 * system notification; the broadcast stays open until that is done.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }

        final PendingResult pendingResult = goAsync();
        // The time makes a new notification id for each push.
        int pushId = (int) System.currentTimeMillis();
        AlertManager.onPushReceived(context.getApplicationContext(), pushId, EZJson.createFromBundle(extras), new PushManager.PushHandledCallback()
        {
            @Override
            public void onPushFailed()
            {
                pendingResult.finish();
            }

            @Override
            public void onPushSent()
            {
                pendingResult.finish();
            }
        });
    }
}
