// Stands in for androidx.renderscript.ScriptC, which is not served: the base the app's Java kernels extend.
package androidx.renderscript;

public class ScriptC extends Script {

    private final RenderScript rs;

    protected ScriptC(RenderScript rs) {
        this.rs = rs;
    }

    protected RenderScript getRenderScript() {
        return rs;
    }
}
