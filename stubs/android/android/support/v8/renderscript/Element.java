/*
 * Stand-in for the support library's RenderScript (not served by any registry here). This device
 * has no RenderScript: create() throws, which the app reads as "blur not supported".
 */
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }
}
