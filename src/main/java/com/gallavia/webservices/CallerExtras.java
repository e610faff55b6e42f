/*
 * Memberless abstract base type; subclasses supply any fields and behaviour.
 */
package com.gallavia.webservices;

public abstract class CallerExtras {
}
