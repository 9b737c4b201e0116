// Stands in for androidx.renderscript.RenderScript, which is not served: a context-free handle; all work runs in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    /**
     * Ignores ctx, unlike the library's native context.
     */
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    public void finish() {
    }

    public void destroy() {
    }
}
