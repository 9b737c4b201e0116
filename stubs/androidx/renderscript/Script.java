// androidx.renderscript.Script in plain Java: the common base of intrinsics and kernels.
package androidx.renderscript;

public class Script {

    Script() {
    }

    public void destroy() {
    }
}
