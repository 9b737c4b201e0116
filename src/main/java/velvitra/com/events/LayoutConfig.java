/*
 * Holds hue, saturation and luminance shift settings plus a notan level count. An eleven-argument
 * constructor fills them by position, and one getter per field reads them back. Nothing is
 * validated or computed. getHueShifts and getSegmentShifts return the stored arrays themselves, so
 * any later write to them changes what every reader sees.
 */
package velvitra.com.events;

public class LayoutConfig {
    private final int hueShiftType;
    private final int fixedHueShift;
    private final int hueSegments;
    private final int maxRandShift;
    private final boolean bidirectional;
    private final boolean valueBased;
    private final int notanLevels;
    private final int[] hueShifts;
    private final int[] segmentShifts;
    private final int satShift;
    private final int lumShift;

    /**
     * Several int parameters sit side by side, such as fixedHueShift, hueSegments and
     * maxRandShift, or satShift and lumShift. A swapped pair still compiles and silently lands in
     * the wrong field.
     */
    public LayoutConfig(int hueShiftType, int fixedHueShift, int hueSegments, int maxRandShift, boolean bidirectional, boolean valueBased, int notanLevels, int[] hueShifts, int[] segmentShifts, int satShift, int lumShift) {
        this.hueShiftType = hueShiftType;
        this.fixedHueShift = fixedHueShift;
        this.hueSegments = hueSegments;
        this.maxRandShift = maxRandShift;
        this.bidirectional = bidirectional;
        this.valueBased = valueBased;
        this.notanLevels = notanLevels;
        // hueShifts and segmentShifts are kept by reference, not copied, and their lengths are not
        // checked against each other.
        this.hueShifts = hueShifts;
        this.segmentShifts = segmentShifts;
        this.satShift = satShift;
        this.lumShift = lumShift;
    }

    public int[] getHueShifts() {
        return hueShifts;
    }

    public int getFixedHueShift() {
        return fixedHueShift;
    }

    public int getHueSegments() {
        return hueSegments;
    }

    public int getHueShiftType() {
        return hueShiftType;
    }

    public int getLumShift() {
        return lumShift;
    }

    public int getMaxRandShift() {
        return maxRandShift;
    }

    public int getSatShift() {
        return satShift;
    }

    public int[] getSegmentShifts() {
        return segmentShifts;
    }

    public int getNotanLevels() {
        return notanLevels;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public boolean isValueBased() {
        return valueBased;
    }
}
