/*
 * Stand-in for New Relic's Android agent (not served by any registry here): the members the app
 * calls, doing the plain work the app relies on, without any monitoring.
 */
package com.newrelic.agent.android.background;

/** Counts the started screens, as the agent does to tell foreground from background. */
public final class ApplicationStateMonitor {
    private static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();
    private int mStartedCount;

    public static ApplicationStateMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void activityStarted() {
        mStartedCount++;
    }

    public synchronized void activityStopped() {
        if (mStartedCount > 0) {
            mStartedCount--;
        }
    }
}
