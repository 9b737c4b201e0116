/*
 * Immutable snapshot of palette and poster settings sent as one event: point and facet sizes,
 * colour zones, the three HSV ranges, poster brush size, a photo style name, two reset flags and a
 * render pass count. Every getter returns its constructor argument unchanged, with no checks.
 */
package velvitra.com.events;

/**
 * Palette view settings. Ranges come already scaled: hue to 0..180, saturation and value to 0..256.
 */
public class PaletteChangedEvent {
    private final int pointSize;
    private final int facetSize;
    private final int colorZones;
    private final int valueRange;
    private final int hueRange;
    private final int satRange;
    private final int posterBrushSize;
    private final String photoStyle;
    private final boolean posterReset;
    private final boolean paletteReset;
    private final int renderPasses;

    public PaletteChangedEvent(int pointSize, int facetSize, int colorZones, int valueRange,
                               int hueRange, int satRange, int posterBrushSize, String photoStyle,
                               boolean posterBrushTouched, boolean settingsChanged, int renderPasses) {
        this.pointSize = pointSize;
        this.facetSize = facetSize;
        this.colorZones = colorZones;
        this.valueRange = valueRange;
        this.hueRange = hueRange;
        this.satRange = satRange;
        this.posterBrushSize = posterBrushSize;
        this.photoStyle = photoStyle;
        // The posterBrushTouched argument becomes posterReset, so isPosterReset reports whether
        // the poster brush was touched; the two names meet only here.
        this.posterReset = posterBrushTouched;
        // Likewise the settingsChanged argument is stored as paletteReset and read back through
        // isPaletteReset.
        this.paletteReset = settingsChanged;
        this.renderPasses = renderPasses;
    }

    public int getPointSize() {
        return pointSize;
    }

    public int getFacetSize() {
        return facetSize;
    }

    public int getColorZones() {
        return colorZones;
    }

    public int getValueRange() {
        return valueRange;
    }

    public int getHueRange() {
        return hueRange;
    }

    public int getSatRange() {
        return satRange;
    }

    public int getPosterBrushSize() {
        return posterBrushSize;
    }

    public String getPhotoStyle() {
        return photoStyle;
    }

    public boolean isPosterReset() {
        return posterReset;
    }

    public boolean isPaletteReset() {
        return paletteReset;
    }

    public int getRenderPasses() {
        return renderPasses;
    }
}
