package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Immutable holder of the inputs for BlurRenderTask. The bitmap and arrays are kept by reference,
 * so later changes by the caller reach the task. The hue, sat, value, luma, red and green curves,
 * blurWeights, rangeTable and matrix are each copied into an allocation of sampleCount floats.
 * shortData must hold six values. extraA to extraC are used at their own lengths only when
 * passCount is positive.
 */
public class RenderParams {

    private final WeakReference<Context> contextRef;
    private final Bitmap bitmap;

    private final float blurRadius;
    private final float gain;
    private final float offset;
    private final float scale;

    private final int sampleCount;
    private final int type;
    private final int mode;
    private final int passCount;
    private final short[] shortData;
    private final float[] lumaCurve;
    private final float[] greenCurve;
    private final float[] redCurve;
    private final boolean inverted;
    private final boolean mirrorX;
    private final boolean mirrorY;
    private final float[] hueTable;
    private final float[] satTable;
    private final float[] valueTable;
    private final float[] blurWeights;
    private final float[] rangeTable;
    private final float[] matrix;
    private final float[] extraA, extraB, extraC;


    /**
     * The parameter order differs from the field order. Here scale precedes sampleCount and
     * blurRadius, and redCurve precedes greenCurve. Callers that pass positional floats must
     * follow this signature.
     */
    public RenderParams(WeakReference<Context> contextRef, Bitmap bitmap, float scale, int sampleCount, float blurRadius, short[] shortData, float gain, float offset, int type, float[] lumaCurve, float[] redCurve, float[] greenCurve, boolean inverted, int mode, boolean mirrorX, boolean mirrorY, float[] hueTable, float[] satTable, float[] valueTable, float[] blurWeights, float[] rangeTable, float[] matrix, int passCount, float[] extraA, float[] extraB, float[] extraC) {
        this.contextRef = contextRef;
        this.bitmap = bitmap;
        this.scale = scale;
        this.sampleCount = sampleCount;
        this.blurRadius = blurRadius;
        this.shortData = shortData;
        this.gain = gain;
        this.offset = offset;
        this.type = type;
        this.lumaCurve = lumaCurve;
        this.redCurve = redCurve;
        this.greenCurve = greenCurve;
        this.inverted = inverted;
        this.mode = mode;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.hueTable = hueTable;
        this.satTable = satTable;
        this.valueTable = valueTable;
        this.blurWeights = blurWeights;
        this.rangeTable = rangeTable;
        this.matrix = matrix;
        this.passCount = passCount;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public float[] getGreenCurve() {
        return greenCurve;
    }

    public float[] getRangeTable() {
        return rangeTable;
    }

    public int getMode() {
        return mode;
    }

    public short[] getShortData() {
        return shortData;
    }

    public float[] getBlurWeights() {
        return blurWeights;
    }

    public float[] getRedCurve() {
        return redCurve;
    }

    public float[] getValueTable() {
        return valueTable;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getOffset() {
        return offset;
    }

    public float getGain() {
        return gain;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public int getType() {
        return type;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public float[] getSatTable() {
        return satTable;
    }

    public float[] getLumaCurve() {
        return lumaCurve;
    }

    public float[] getHueTable() {
        return hueTable;
    }

    public float[] getExtraC() {
        return extraC;
    }

    public int getPassCount() {
        return passCount;
    }

    public float[] getExtraB() {
        return extraB;
    }

    public float[] getExtraA() {
        return extraA;
    }

    public float getScale() {
        return scale;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public boolean isInverted() {
        return inverted;
    }

}
