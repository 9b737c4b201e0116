/*
 * Turns a list of {r, g, b} pixels into at most maxColors palette colours: quantize tallies pixels
 * into Bin cells, seeds one ColorBox with all of them, repeatedly replaces the heaviest splittable
 * box by its two halves, and wraps the result in QuantizedColors. getColors and getCounts read the
 * boxes in the same order, so index i of both arrays describes the same box. Because accuracy and
 * colorPriority are static, each constructor call changes them for all later quantize calls.
 */
package velvitra.com.palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Median-cut quantizer. Pixels are grouped by the top accuracy bits of each channel, then the box
 * holding them is split at its median pixel along its longest side until maxColors boxes exist or
 * none can be split. The last colorPriority percent of the splits take the box with the largest
 * population x volume, the others the box with the largest population. The settings are static:
 * PaletteExtractor's constructor sets them for the quantize calls that follow.
 */
public class QuantizeOutput {
    /**
     * Bits kept per channel; quantize shifts each 8-bit channel right by 8 - accuracy, so 5 puts 8
     * neighbouring values in one cell and 8 keeps every exact colour apart.
     */
    private static int accuracy = 5;
    /**
     * Percent of the splits, counted from the end, that weigh boxes by population x volume; 0
     * weighs every split by population alone.
     */
    private static int colorPriority = 0;

    public QuantizeOutput(int accuracy, int colorPriority) {
        QuantizeOutput.accuracy = accuracy;
        QuantizeOutput.colorPriority = colorPriority;
    }

    /**
     * Returns null when there are no pixels or maxColors is below 1.
     */
    public static QuantizedColors quantize(int[][] rgbPixels, int maxColors) {
        if (rgbPixels.length == 0 || maxColors < 1) {
            return null;
        }
        final int shift = 8 - accuracy;
        final HashMap<Integer, Bin> bins = new HashMap<>();
        for (int[] p : rgbPixels) {
            // With accuracy 5, pixel {200, 40, 40} lands in cell {25, 5, 5}; the key packs the
            // three cell values into one int, a byte each.
            final int r = p[0] >> shift, g = p[1] >> shift, b = p[2] >> shift;
            final int key = (r << 16) | (g << 8) | b;
            Bin bin = bins.get(key);
            if (bin == null) {
                bin = new Bin(r, g, b);
                bins.put(key, bin);
            }
            bin.add(p);
        }

        final ArrayList<ColorBox> boxes = new ArrayList<>();
        boxes.add(new ColorBox(new ArrayList<>(bins.values())));
        // Splits before this count go by population, the rest by population x volume.
        final int populationSplits = Math.round((maxColors - 1) * (100 - colorPriority) / 100f);
        while (boxes.size() < maxColors) {
            final boolean byVolume = boxes.size() - 1 >= populationSplits;
            ColorBox next = null;
            for (ColorBox box : boxes) {
                // A one-bin box is a single cell and cannot be split; the strict > keeps the
                // earliest box on a tie.
                if (box.bins.size() > 1 && (next == null || box.weight(byVolume) > next.weight(byVolume))) {
                    next = box;
                }
            }
            // No box has two cells, as when the pixels fill fewer cells than maxColors, so fewer
            // boxes than asked are returned.
            if (next == null) {
                break;
            }
            boxes.remove(next);
            boxes.addAll(next.split());
        }
        return new QuantizedColors(boxes);
    }

    /**
     * One occupied cell of the reduced colour space, with the sums of the pixels that fall in it.
     */
    private static class Bin {
        final int[] cell;
        int count;
        long sumR, sumG, sumB;

        Bin(int r, int g, int b) {
            cell = new int[]{r, g, b};
        }

        void add(int[] p) {
            count++;
            sumR += p[0];
            sumG += p[1];
            sumB += p[2];
        }
    }

    public static class ColorBox {
        private final ArrayList<Bin> bins;
        private final int[] min = new int[]{255, 255, 255};
        private final int[] max = new int[]{0, 0, 0};
        private int count;

        ColorBox(ArrayList<Bin> bins) {
            this.bins = bins;
            for (Bin bin : bins) {
                count += bin.count;
                for (int c = 0; c < 3; c++) {
                    min[c] = Math.min(min[c], bin.cell[c]);
                    max[c] = Math.max(max[c], bin.cell[c]);
                }
            }
        }

        /**
         * The box's volume in reduced colour space cells when byColorSpace is set, else the number
         * of pixels in it.
         */
        public int getSize(boolean byColorSpace) {
            if (byColorSpace) {
                return (max[0] - min[0] + 1) * (max[1] - min[1] + 1) * (max[2] - min[2] + 1);
            }
            return count;
        }

        private long weight(boolean byVolume) {
            // The long cast keeps count x volume from overflowing: a million pixels in a 32 x 32 x
            // 32 box give 32,768,000,000.
            return byVolume ? (long) count * getSize(true) : count;
        }

        /**
         * Cuts along the longest side after the bin where half of the pixels are reached, keeping
         * at least one bin on each side.
         */
        private ArrayList<ColorBox> split() {
            int axis = 0;
            for (int c = 1; c < 3; c++) {
                if (max[c] - min[c] > max[axis] - min[axis]) {
                    axis = c;
                }
            }
            final int a = axis;
            Collections.sort(bins, Comparator.comparingInt(bin -> bin.cell[a]));
            int cut = bins.get(0).cell[a];
            int sum = 0;
            for (Bin bin : bins) {
                sum += bin.count;
                cut = bin.cell[a];
                // Bins along the axis at 2 (5 pixels), 4 (1) and 7 (4) give count 10; after the
                // first bin 5 x 2 >= 10, so cut is 2 and the cells at 4 and 7 go high.
                if (sum * 2 >= count) {
                    break;
                }
            }
            // A cut at max would leave high empty; a box of two or more distinct cells has max
            // above min on its longest side, so cut - 1 still keeps the min bin low.
            if (cut == max[a]) {
                cut--;
            }
            final ArrayList<Bin> low = new ArrayList<>();
            final ArrayList<Bin> high = new ArrayList<>();
            for (Bin bin : bins) {
                if (bin.cell[a] <= cut) {
                    low.add(bin);
                } else {
                    high.add(bin);
                }
            }
            final ArrayList<ColorBox> halves = new ArrayList<>();
            halves.add(new ColorBox(low));
            halves.add(new ColorBox(high));
            return halves;
        }
    }

    public static class QuantizedColors {
        public ArrayList<ColorBox> boxes;

        QuantizedColors(ArrayList<ColorBox> boxes) {
            this.boxes = boxes;
        }

        /**
         * The mean {r, g, b} of the pixels in each box, in the order of boxes.
         */
        public int[][] getColors() {
            final int[][] colors = new int[boxes.size()][];
            for (int i = 0; i < boxes.size(); i++) {
                long r = 0, g = 0, b = 0;
                final ColorBox box = boxes.get(i);
                for (Bin bin : box.bins) {
                    r += bin.sumR;
                    g += bin.sumG;
                    b += bin.sumB;
                }
                // Every box has at least one bin and every bin at least one pixel, so count is
                // never zero; a red sum of 1001 over 2 pixels gives 500.5, rounded to 501.
                colors[i] = new int[]{Math.round((float) r / box.count), Math.round((float) g / box.count), Math.round((float) b / box.count)};
            }
            return colors;
        }

        public int[] getCounts() {
            final int[] counts = new int[boxes.size()];
            for (int i = 0; i < boxes.size(); i++) {
                counts[i] = boxes.get(i).count;
            }
            return counts;
        }
    }
}
