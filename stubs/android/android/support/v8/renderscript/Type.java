/*
 * Stand-in for the support library's RenderScript (not served by any registry here). This device
 * has no RenderScript: create() throws, which the app reads as "blur not supported".
 */
package android.support.v8.renderscript;

public class Type {
    private Type() {
    }
}
