/*
 * Builds a color palette from a bitmap and stores it in a PaletteStore. generatePalette applies a
 * contrast filter and quantizes the result with PaletteExtractor. Each quantized color becomes a
 * PaletteSwatch carrying Lab values, pixel count, box volume and percentage share, and the list is
 * sorted by share and flagged by a 20 percent running-share rule. When merging is on,
 * mergeClosestColors runs one to three passes that pair swatches closer in Lab than the threshold.
 * The passes share state through the palette and mergedPalette fields.
 */
package velvitra.com.render;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import velvitra.com.palette.ContrastFilter;
import velvitra.com.palette.PaletteExtractor;
import velvitra.com.palette.PaletteStore;
import velvitra.com.palette.PaletteSwatch;
import velvitra.com.palette.QuantizeOutput;

public class PaletteTask implements Callable<String> {
    private final WeakReference<Context> contextRef;
    private final Context context;
    private final Bitmap bitmap;
    private final int maxColors;
    private final PaletteStore source;
    private final boolean mergeEnabled;
    private final boolean dualPass;
    private final int mergePasses;
    private final boolean weighted;
    private final float threshold;
    private ArrayList<PaletteSwatch> mergedPalette;
    private ArrayList<PaletteSwatch> palette;
    /**
     * Starts from the params' total and is increased by every quantized count, so shares are
     * computed against that combined total.
     */
    private int totalPixels;
    private int resultCount;

    public PaletteTask(SketchParams params) {
        source = params.getLayer();
        contextRef = source.getContextRef();
        context = contextRef.get();
        bitmap = params.getBitmap();
        maxColors = params.getMaxColors();
        totalPixels = params.getTotalPixels();
        palette = params.getPalette();
        mergeEnabled = params.isAntialias();
        dualPass = params.isDither();
        mergePasses = params.getMergePasses();
        mergedPalette = params.getMergedPalette();
        threshold = params.getThreshold(); // merge color distance threshold
        weighted = params.isMergeColorSpace();
        resultCount = params.getColorCount();
        params.getSampleSize();
    }

    @Override
    public String call() {
        generatePalette(source, contextRef);
        return "done";
    }

    /**
     * Appends the swatches to the layer, then reads resultCount back from the layer rather than
     * from the list size.
     */
    private void storeResult(PaletteStore layer, ArrayList<PaletteSwatch> paletteSwatches) {
        layer.addColors(paletteSwatches);
        resultCount = layer.getColorCount();
    }

    private void generatePalette(PaletteStore layer, WeakReference<Context> contextRef) {
        ContrastFilter brightenFilter = new ContrastFilter();
        Bitmap contrastForBlend = brightenFilter.applyContrast(contextRef, bitmap);
        PaletteExtractor paletteExtractor = new PaletteExtractor(context);
        // If extraction yields null, palette keeps the list passed in through params, and the
        // merging or storing below works on that list.
        QuantizeOutput.QuantizedColors paletteCache = PaletteExtractor.extractPalette(contrastForBlend, maxColors, 1, false);
        if (paletteCache != null) {
            final int[][] layerColors = paletteCache.getColors();
            final int[] layerCounts = paletteCache.getCounts();
            ArrayList<QuantizeOutput.ColorBox> boxes = paletteCache.boxes;
            final int[] volumes = new int[boxes.size()];
            for (int i = 0; i < boxes.size(); i++) {
                volumes[i] = boxes.get(i).getSize(true);
            }
            // With a starting total of 0 and counts 600, 300 and 100, the total becomes 1000 and
            // the shares are 60, 30 and 10 percent.
            for (int count : layerCounts) {
                totalPixels += count;
            }
            final float[] shares = new float[layerColors.length];
            for (int i = 0; i < layerColors.length; i++) {
                shares[i] = layerCounts[i] * 100f / totalPixels;
            }
            this.palette = new ArrayList<PaletteSwatch>();
            for (int i = 0; i < layerColors.length; i++) {
                PaletteSwatch dot = new PaletteSwatch();
                dot.setLabels(layerColors[i]);
                int cr = layerColors[i][0];
                int cg = layerColors[i][1];
                int cb = layerColors[i][2];
                double[] lab = new double[3];
                ColorUtils.RGBToLAB(cr, cg, cb, lab);
                int palRGB = Color.rgb(cr, cg, cb);
                dot.setColor(palRGB);
                dot.setLab(lab);
                dot.setPopulation(layerCounts[i]);
                dot.setVolume(volumes[i]);
                dot.setShare(shares[i]);
                this.palette.add(i, dot);
            }
            // After sorting by shareOrder, capacity 1 marks each swatch while the running share is
            // at most 20 percent, and 0 from the first one that pushes it past. Shares of 10, 8
            // and 5 in sorted order give running sums of 10, 18 and 23, so the capacities are 1, 1
            // and 0.
            Collections.sort(this.palette, PaletteSwatch.shareOrder);
            float pctSum = 0;
            for (int i = 0; i < this.palette.size(); i++) {
                pctSum += this.palette.get(i).getShare();
                if (pctSum <= 20.0f) {
                    this.palette.get(i).setCapacity(1);
                } else {
                    this.palette.get(i).setCapacity(0);
                }
            }
        }
        // Merging needs both flags. mergePasses 2 adds a second pass and 3 a third. Each pass reads
        // palette and writes mergedPalette, so palette is reassigned before every further pass.
        if (mergeEnabled && dualPass) {
            mergeClosestColors();
            if (mergePasses == 2 || mergePasses == 3) {
                this.palette = this.mergedPalette;
                mergeClosestColors();
            }
            if (mergePasses == 3) {
                this.palette = this.mergedPalette;
                mergeClosestColors();
            }
            // Merged swatches carry summed shares, so the list is sorted again and capacities are
            // recomputed by the same 20 percent rule before storing.
            Collections.sort(this.mergedPalette, PaletteSwatch.shareOrder);
            float pctSum = 0.0f;
            for (int i = 0; i < this.mergedPalette.size(); i++) {
                pctSum += this.mergedPalette.get(i).getShare();
                if (pctSum <= 20.0f) {
                    this.mergedPalette.get(i).setCapacity(1);
                } else {
                    this.mergedPalette.get(i).setCapacity(0);
                }
            }
            storeResult(layer, this.mergedPalette);
        } else {
            storeResult(layer, this.palette);
        }
    }

    /**
     * Makes one merge pass over palette and leaves the result in mergedPalette. Each remaining
     * swatch is paired with its nearest remaining neighbour in Lab space. When that distance is
     * under threshold, both are marked removed and replaced by one blended swatch. Survivors keep
     * their order and the blends are appended after them, so a pass can at most halve the list.
     */
    private void mergeClosestColors() {
        final int paletteSize = palette.size();
        final boolean[] removed = new boolean[paletteSize];
        final ArrayList<PaletteSwatch> mergedDots;
        final ArrayList<PaletteSwatch> mixDotData;
        final ArrayList<Integer> mergeWatch;
        for (int i = 0; i < palette.size(); i++) {
            removed[i] = false;
        }
        mergedDots = new ArrayList<>();
        mixDotData = new ArrayList<>();
        mergeWatch = new ArrayList<Integer>();
        for (int i = 0; i < palette.size(); i++) {
            // A swatch already merged into an earlier pair takes no further part.
            if (removed[i]) {
                continue;
            }
            // Candidates are rebuilt for every i from the swatches still unmerged, excluding i
            // itself; the list is cleared at its last element so the next i starts empty.
            for (int j = 0; j < palette.size(); j++) {
                if (j != i && !removed[j]) {
                    mergeWatch.add(j);
                }
            }
            // Starting at 100 means only distances below 100 can be chosen; if no candidate is
            // closer, or none exists, closestId stays 0.
            double nearest = 100.0;
            int sourceId = 0;
            int closestId = 0;
            double[] compareColor = palette.get(i).getLab();
            double[] targetColor;
            for (int k = 0; k < mergeWatch.size(); k++) {
                sourceId = mergeWatch.get(k);
                targetColor = palette.get(sourceId).getLab();
                double colorDistance = ColorUtils.distanceEuclidean(compareColor, targetColor);
                if (colorDistance < nearest) {
                    nearest = colorDistance;
                    closestId = mergeWatch.get(k);
                }
                if (k == mergeWatch.size() - 1) {
                    mergeWatch.clear();
                }
            }
            if (nearest < threshold) {
                int closestWeight = 0;
                int sourceWeight = 0;
                if (weighted) {
                    sourceWeight = palette.get(i).getVolume();
                    closestWeight = palette.get(closestId).getVolume();
                } else {
                    sourceWeight = palette.get(i).getPopulation();
                    closestWeight = palette.get(closestId).getPopulation();
                }
                // amountMix is the closest swatch's fraction of the combined weight, and blendLAB
                // moves that far from swatch i toward it. With a weight of 300 for i and 100 for
                // the closest, amountMix is 0.25, so the blend lies a quarter of the way toward
                // the closest color.
                double amountMix = (double) closestWeight / (closestWeight + sourceWeight);
                double[] asLAB = new double[]{0, 0, 0};
                ColorUtils.blendLAB(palette.get(i).getLab(), palette.get(closestId).getLab(), amountMix, asLAB);
                int asRGB = ColorUtils.LABToColor(asLAB[0], asLAB[1], asLAB[2]);
                final int[] rgbStrength = new int[]{Color.red(asRGB), Color.green(asRGB), Color.blue(asRGB)};
                PaletteSwatch mergeResult = new PaletteSwatch();
                mergeResult.setLabels(rgbStrength);
                mergeResult.setColor(asRGB);
                mergeResult.setLab(asLAB);
                // Population, volume and share are summed, so the merged swatch keeps the pixel
                // share of both originals.
                mergeResult.setPopulation(palette.get(i).getPopulation() + palette.get(closestId).getPopulation());
                mergeResult.setVolume(palette.get(i).getVolume() + palette.get(closestId).getVolume());
                mergeResult.setShare(palette.get(i).getShare() + palette.get(closestId).getShare());
                mixDotData.add(mergeResult);
                removed[i] = true;
                removed[closestId] = true;
            }
        }
        for (int i = 0; i < paletteSize; i++) {
            if (!removed[i]) {
                mergedDots.add(palette.get(i));
            }
        }
        mergedDots.addAll(mixDotData);
        mergedPalette = new ArrayList<>();
        mergedPalette.addAll(mergedDots);
    }
}
