/*
 * Stand-in for New Relic's Android agent (not served by any registry here): the members the app
 * calls, doing the plain work the app relies on, without any monitoring.
 */
package com.newrelic.agent.android.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapFactoryInstrumentation {
    private BitmapFactoryInstrumentation() {
    }

    public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(pathName, opts);
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }
}
