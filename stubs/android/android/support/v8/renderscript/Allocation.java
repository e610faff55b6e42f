/*
 * Stand-in for the support library's RenderScript (not served by any registry here). This device
 * has no RenderScript: create() throws, which the app reads as "blur not supported".
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    private Allocation() {
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public Type getType() {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public void copyTo(Bitmap bitmap) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public void destroy() {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }
}
