/*
 * Stand-in for New Relic's Android agent (not served by any registry here): the members the app
 * calls, doing the plain work the app relies on, without any monitoring.
 */
package com.newrelic.agent.android.tracing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method the agent traces. */
@Retention(RetentionPolicy.CLASS)
public @interface Trace {
}
