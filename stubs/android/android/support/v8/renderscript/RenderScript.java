/*
 * Stand-in for the support library's RenderScript (not served by any registry here). This device
 * has no RenderScript: create() throws, which the app reads as "blur not supported".
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }
}
