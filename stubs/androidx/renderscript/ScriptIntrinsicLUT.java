// Stands in for androidx.renderscript.ScriptIntrinsicLUT, which is not served: maps red, green and blue through their tables (identity until set); alpha is kept.
package androidx.renderscript;

/**
 * Maps each ARGB pixel's red, green and blue through tables that stay identity until set; unlike
 * the library, this stub has no alpha table and ignores the element.
 */
public class ScriptIntrinsicLUT extends Script {

    private final int[] red = new int[256];
    private final int[] green = new int[256];
    private final int[] blue = new int[256];

    private ScriptIntrinsicLUT() {
        for (int i = 0; i < 256; i++) {
            red[i] = i;
            green[i] = i;
            blue[i] = i;
        }
    }

    public static ScriptIntrinsicLUT create(RenderScript rs, Element e) {
        return new ScriptIntrinsicLUT();
    }

    public void setRed(int index, int value) {
        red[check(index)] = check(value);
    }

    public void setGreen(int index, int value) {
        green[check(index)] = check(value);
    }

    public void setBlue(int index, int value) {
        blue[check(index)] = check(value);
    }

    private static int check(int v) {
        if (v < 0 || v > 255) {
            throw new IllegalArgumentException("Index or value out of range.");
        }
        return v;
    }

    public void forEach(Allocation ain, Allocation aout) {
        int[] src = ain.getArgb();
        int[] dst = aout.getArgb();
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            dst[i] = (p & 0xff000000) | (red[(p >> 16) & 0xff] << 16) | (green[(p >> 8) & 0xff] << 8) | blue[p & 0xff];
        }
    }
}
