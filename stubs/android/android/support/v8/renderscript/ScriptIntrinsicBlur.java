/*
 * Stand-in for the support library's RenderScript (not served by any registry here). This device
 * has no RenderScript: create() throws, which the app reads as "blur not supported".
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public void setRadius(float radius) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public void setInput(Allocation input) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public void forEach(Allocation output) {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }

    public void destroy() {
        throw new UnsupportedOperationException("RenderScript is not available on this device");
    }
}
