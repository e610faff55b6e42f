/*
 * Declares an empty class with no fields and no methods.
 */
package com.gallavia.platform.messages;

public class MessagesFragment {}
