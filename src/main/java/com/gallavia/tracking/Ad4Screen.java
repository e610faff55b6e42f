/*
 * Declares registration kinds and entry points for Activity lifecycle, registration and purchase
 * tracking; the constructor and every method have empty bodies, so calls do nothing.
 */
package com.gallavia.tracking;

import android.app.Activity;

public class Ad4Screen {
    public enum RegistrationType {
        Facebook,
        Direct,
    }

    public Ad4Screen(Activity context) {
    }

    public void activity_onResume(Activity context) {
    }

    public void activity_onPause(Activity context) {
    }

    public void trackRegistration(RegistrationType type) {
    }

    public void trackPurchase(String transactionId) {
    }
}
