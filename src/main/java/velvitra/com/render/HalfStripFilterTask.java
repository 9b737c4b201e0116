/*
 * Splits a source bitmap into a left and a right half, runs RenderScript erosion over each, and
 * returns both halves in an ArrayList, left first. The left half is widened by overlap columns
 * taken past the midpoint; the right half is not. Each round first fills a reference allocation
 * with ReferenceScript from the current input. ErodeScript then reads both and writes a fresh
 * allocation. passes chains up to three rounds, each output feeding the next.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import filter.script.kernel.ErodeScript;
import filter.script.kernel.ReferenceScript;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class HalfStripFilterTask implements Callable<ArrayList<Bitmap>> {
    private final BlurParams params;

    public HalfStripFilterTask(BlurParams params) {
        this.params = params;
    }

    @Override
    public ArrayList<Bitmap> call() {

        /* Pass parameters */
        final Context context = this.params.getContextRef().get();
        final Bitmap source = this.params.getSource();
        // overlap sets how many extra columns the left half takes from the right, and it is also
        // the eroder's first parameter.
        final int overlap = this.params.getOverlap(), hueRange = this.params.getHueRange(),
                satRange = this.params.getSatRange();
        final int valueRange = this.params.getValueRange();
        final int colorZones = this.params.getColorZones();
        //Passes for each half-strip, including overlapping area.
        final int passes = this.params.getPasses();


        //Create RenderScript.
        RenderScript rs = RenderScript.create(context);

        //Split source image into strips
        final Bitmap l = Bitmap.createBitmap(source, 0, 0, (source.getWidth() / 2) + overlap, source.getHeight());
        // With W = 1000 and overlap = 20, l covers columns 0..519 and r covers 500..999. An odd W
        // leaves the extra column to r: W = 1001 gives r 500..1000.
        // createBitmap throws unless W/2 + overlap fits within W.
        final Bitmap r = Bitmap.createBitmap(source, source.getWidth() / 2, 0, source.getWidth() - source.getWidth() / 2, source.getHeight());

        /* Create output bitmaps for each strip */
        final Bitmap outL = Bitmap.createBitmap((source.getWidth() / 2) + overlap, source.getHeight(), Bitmap.Config.ARGB_8888);
        // outR is W - W/2 wide, the same as r, so a copyTo from a right-strip allocation matches
        // its size.
        final Bitmap outR = Bitmap.createBitmap((source.getWidth() - source.getWidth() / 2), source.getHeight(), Bitmap.Config.ARGB_8888);

        //Erode each half-strip

        //Create Allocations for the left strip
        Allocation in1 = Allocation.createFromBitmap(rs, l, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // in2 starts as a second copy of the left strip, but ref.forEach overwrites it before
        // ErodeScript reads it as the reference.
        Allocation in2 = Allocation.createFromBitmap(rs, l, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        ReferenceScript ref = new ReferenceScript(rs);
        ref.setInput(in1);
        // This reference pass must run before eroder.forEach, because the eroder reads in2 through
        // setReference.
        ref.forEach(in1, in2);

        ErodeScript eroder = new ErodeScript(rs);
        eroder.setInput(in1);
        eroder.setReference(in2);

        // createTyped gives in3 the same width, height and element as in1; it holds the first
        // erosion round.
        Allocation in3 = Allocation.createTyped(rs, in1.getType());

        // The width passed is the widened strip width W/2 + overlap, which is 520 for W = 1000 and
        // overlap 20, matching l rather than half the source.
        eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, (source.getWidth() / 2) + overlap, source.getHeight());
        eroder.forEach(in3);

        //Apply erosion filter
        if (passes == 1) {
            // With one pass, the first round's output is copied straight into outL.
            in3.copyTo(outL);
        } else if (passes == 2) {
            // in4 is built from the still-blank outL only to get an allocation the size of the
            // left strip; the second round overwrites its pixels.
            Allocation in4 = Allocation.createFromBitmap(rs, outL);
            ref.setInput(in3);
            // The reference is refilled from the first round's output, so each round compares
            // against its own input rather than against the original strip.
            ref.forEach(in3, in2);
            eroder.setInput(in3);
            eroder.setReference(in2);

            eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, (source.getWidth() / 2) + overlap, source.getHeight());
            eroder.forEach(in4);

            in4.copyTo(outL);
            in4.destroy();
        } else if (passes == 3) {
            Allocation in4 = Allocation.createFromBitmap(rs, outL);
            ref.setInput(in3);
            ref.forEach(in3, in2);
            eroder.setInput(in3);
            eroder.setReference(in2);

            eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, (source.getWidth() / 2) + overlap, source.getHeight());
            eroder.forEach(in4);

            // The third round reads the second round's output in4 and writes in5, refreshing the
            // reference from in4 first.
            Allocation in5 = Allocation.createFromBitmap(rs, outL);

            ref.setInput(in4);
            ref.forEach(in4, in2);
            eroder.setInput(in4);
            eroder.setReference(in2);

            eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, (source.getWidth() / 2) + overlap, source.getHeight());
            eroder.forEach(in5);

            in5.copyTo(outL);
            in4.destroy();
            in5.destroy();
        }

        /* Right strip */
        Allocation in4 = Allocation.createFromBitmap(rs, r, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation in5 = Allocation.createFromBitmap(rs, r, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation in6;

        in6 = Allocation.createTyped(rs, in4.getType());

        ref.setInput(in4);
        ref.forEach(in4, in5);
        eroder.setInput(in4);
        eroder.setReference(in5);

        // The right strip is not widened, so its own width W - W/2 is passed; with W = 1001 that
        // is 501.
        eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, source.getWidth() - source.getWidth() / 2, source.getHeight());
        eroder.forEach(in6);

        if (passes == 1) {
            in6.copyTo(outR);
        } else if (passes == 2) {
            Allocation in7 = Allocation.createFromBitmap(rs, outR);
            ref.setInput(in6);
            ref.forEach(in6, in5);
            eroder.setInput(in6);
            eroder.setReference(in5);

            eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, source.getWidth() - source.getWidth() / 2, source.getHeight());
            eroder.forEach(in7);

            in7.copyTo(outR);
            in7.destroy();
        } else if (passes == 3) {
            Allocation in7 = Allocation.createFromBitmap(rs, outR);
            ref.setInput(in6);
            ref.forEach(in6, in5);
            eroder.setInput(in6);
            eroder.setReference(in5);

            eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, source.getWidth() - source.getWidth() / 2, source.getHeight());
            eroder.forEach(in7);

            Allocation in8 = Allocation.createFromBitmap(rs, outR);

            ref.setInput(in7);
            ref.forEach(in7, in5);
            eroder.setInput(in7);
            eroder.setReference(in5);

            eroder.setParams(overlap, hueRange, satRange, valueRange, colorZones, source.getWidth() - source.getWidth() / 2, source.getHeight());
            eroder.forEach(in8);

            in8.copyTo(outR);
            in7.destroy();
            in8.destroy();
        }

        //Clean up memory
        in4.destroy();
        in5.destroy();
        in6.destroy();
        ref.destroy();
        eroder.destroy();
        // finish() waits for queued kernels and copies to complete before the context is
        // destroyed.
        rs.finish();
        rs.destroy();

        final ArrayList<Bitmap> out = new ArrayList<>();
        // Index 0 holds the left half including its overlap columns, so for an even W it is wider
        // than index 1 by exactly overlap.
        out.add(0, outL);
        out.add(1, outR);
        return out;
    }
}
