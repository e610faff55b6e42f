/*
 * Stand-in for New Relic's Android agent (not served by any registry here): the members the app
 * calls, doing the plain work the app relies on, without any monitoring.
 */
package com.newrelic.agent.android.api.v2;

/** Marker the agent's bytecode instrumentation adds to traced classes. */
public interface TraceFieldInterface {
}
