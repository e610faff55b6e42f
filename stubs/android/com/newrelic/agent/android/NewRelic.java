/*
 * Stand-in for New Relic's Android agent (not served by any registry here): the members the app
 * calls, doing the plain work the app relies on, without any monitoring.
 */
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {
    private final String mApplicationToken;
    private static boolean sStarted;

    private NewRelic(String applicationToken) {
        mApplicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    /** Marks the agent as started; nothing is reported anywhere. */
    public void start(Context context) {
        sStarted = mApplicationToken != null;
    }

    public static boolean isStarted() {
        return sStarted;
    }
}
