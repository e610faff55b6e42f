/*
 * Stand-in for the Adjust attribution SDK (not served by any registry here): the members the app
 * calls. Nothing leaves the device; tracked events are kept in memory for the running process.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {
    private static AdjustConfig sConfig;
    private static boolean sResumed;
    private static final List<String> sTrackedEvents = Collections.synchronizedList(new ArrayList<String>());

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        sConfig = config;
    }

    public static void onResume() {
        sResumed = true;
    }

    public static void onPause() {
        sResumed = false;
    }

    /** Events are only counted once the SDK was created, as the real SDK drops them before. */
    public static void trackEvent(AdjustEvent event) {
        if (sConfig != null) {
            sTrackedEvents.add(event.eventToken);
        }
    }

    /** The event tokens tracked so far in this process. */
    public static List<String> getTrackedEvents() {
        return new ArrayList<>(sTrackedEvents);
    }
}
