// Stands in for androidx.renderscript.Element, which is not served: names the data kind and vector size of an allocation.
package androidx.renderscript;

public class Element {

    enum DataType { UNSIGNED_8, SIGNED_16, SIGNED_32, FLOAT_32 }

    final DataType dataType;
    private final int vectorSize;

    private Element(DataType dataType, int vectorSize) {
        this.dataType = dataType;
        this.vectorSize = vectorSize;
    }

    /**
     * Each call makes a new Element and ignores rs, where the library caches one per context.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, 4);
    }

    public static Element F32(RenderScript rs) {
        return new Element(DataType.FLOAT_32, 1);
    }

    public static Element I32(RenderScript rs) {
        return new Element(DataType.SIGNED_32, 1);
    }

    public static Element I32_2(RenderScript rs) {
        return new Element(DataType.SIGNED_32, 2);
    }

    public static Element I16(RenderScript rs) {
        return new Element(DataType.SIGNED_16, 1);
    }

    public int getVectorSize() {
        return vectorSize;
    }
}
