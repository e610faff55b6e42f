/*
 * Stand-in for New Relic's Android agent (not served by any registry here): the members the app
 * calls, doing the plain work the app relies on, without any monitoring.
 */
package com.newrelic.agent.android.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class the agent has instrumented. */
@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
