/*
 * Starts the New Relic agent at application creation, but only when the token string resource is
 * non-empty; otherwise it does nothing.
 */
package com.gallavia.tracking;

import android.app.Application;

import com.gallavia.platform.R;
import com.newrelic.agent.android.NewRelic;

public class NewRelik {


    public static void application_onCreate(Application application){
        String newrelicAppToken = application.getString(R.string.pf_newrelic_app_token);
        if ((newrelicAppToken != null) && !newrelicAppToken.isEmpty()) {
            NewRelic.withApplicationToken(newrelicAppToken).start(application);
        }
    }
}
