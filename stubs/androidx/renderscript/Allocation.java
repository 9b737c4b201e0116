// Stands in for androidx.renderscript.Allocation, which is not served: holds its data in Java arrays (getArgb/getFloats/getInts/getShorts are this stand-in's own, for the app's Java kernels).
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type type;
    private int[] argb;
    private float[] floats;
    private int[] ints;
    private short[] shorts;

    private Allocation(Type type) {
        this.type = type;
        Element e = type.getElement();
        int count = type.getCount();
        switch (e.dataType) {
            case UNSIGNED_8:
                argb = new int[count];
                break;
            case FLOAT_32:
                floats = new float[count * e.getVectorSize()];
                break;
            case SIGNED_32:
                ints = new int[count * e.getVectorSize()];
                break;
            case SIGNED_16:
                shorts = new short[count * e.getVectorSize()];
                break;
        }
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        return createFromBitmap(rs, b, MipmapControl.MIPMAP_NONE, USAGE_SCRIPT);
    }

    /**
     * The rs, mips and usage arguments are ignored and the pixels are copied once into a Java int
     * array. The library honours mips and usage when it creates the allocation.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        Allocation a = new Allocation(new Type(Element.U8_4(rs), b.getWidth(), b.getHeight()));
        b.getPixels(a.argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count, int usage) {
        return new Allocation(new Type(e, count, 0));
    }

    public void copyFrom(float[] d) {
        System.arraycopy(d, 0, floats, 0, floats.length);
    }

    public void copyFrom(int[] d) {
        System.arraycopy(d, 0, ints, 0, ints.length);
    }

    public void copyFrom(short[] d) {
        System.arraycopy(d, 0, shorts, 0, shorts.length);
    }

    public void copyTo(Bitmap b) {
        b.setPixels(argb, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }

    public Type getType() {
        return type;
    }

    public Element getElement() {
        return type.getElement();
    }

    public int[] getArgb() {
        return argb;
    }

    public float[] getFloats() {
        return floats;
    }

    public int[] getInts() {
        return ints;
    }

    public short[] getShorts() {
        return shorts;
    }

    /**
     * Empty here, while the library's destroy frees the allocation's memory.
     */
    public void destroy() {
    }
}
