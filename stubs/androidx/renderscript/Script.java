// Stands in for androidx.renderscript.Script, which is not served: the common base of intrinsics and kernels.
package androidx.renderscript;

public class Script {

    Script() {
    }

    /**
     * Frees nothing, unlike the library's destroy.
     */
    public void destroy() {
    }
}
