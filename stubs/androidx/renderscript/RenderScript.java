// androidx.renderscript.RenderScript in plain Java: a context-free handle.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }

    public void finish() {
    }

    public void destroy() {
    }
}
