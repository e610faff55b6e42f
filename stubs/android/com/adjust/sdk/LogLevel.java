/*
 * Stand-in for the Adjust attribution SDK (not served by any registry here): the members the app
 * calls. Nothing leaves the device; tracked events are kept in memory for the running process.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT
}
