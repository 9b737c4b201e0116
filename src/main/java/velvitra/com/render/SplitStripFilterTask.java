/*
 * Cuts a source bitmap into four vertical strips, runs StripFilterScript over each on
 * RenderScript, and returns the filtered strips in an ArrayList from left to right. The three
 * leftmost strips extend radius columns into the strip to their right, so the kernel has pixels
 * past each seam; the rightmost strip stops at the edge. A strip gets one kernel round, and with
 * passes of 2 or 3 it gets extra rounds that each read the previous output. A single script and
 * RenderScript context are used for all four strips in sequence and destroyed at the end.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import filter.script.kernel.StripFilterScript;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SplitStripFilterTask implements Callable<ArrayList<Bitmap>> {
    private final HueShiftParams params;

    public SplitStripFilterTask(HueShiftParams params) {
        this.params = params;
    }

    @Override
    public ArrayList<Bitmap> call() {

        /* Pass parameters */
        final Context context = this.params.getContextRef().get();
        final Bitmap source = this.params.getSource();
        // radius both widens the inner strips and is the kernel's first parameter; colorZones is
        // handed to the kernel unchanged.
        final int radius = this.params.getRadius(), colorZones = this.params.getColorZones(), passes = this.params.getPasses();

        //Create RenderScript.
        RenderScript rs = RenderScript.create(context);

        //Split source image into strips, all but the last extended by the radius
        final Bitmap lh = Bitmap.createBitmap(source, 0, 0, (source.getWidth() / 4) + radius, source.getHeight());
        // Strips start at W/4, W/2 and 3W/4, and each reaches the next start, so no column is lost
        // when W is not a multiple of four. With W = 1000 and radius = 10, lh covers 0..259, lc
        // 250..509, rc 500..759 and rh 750..999; W = 1003 gives starts 250, 501 and 752, and rh
        // 752..1002. createBitmap throws unless 3W/4 + radius fits in W, so here radius may be at
        // most 250.
        final Bitmap lc = Bitmap.createBitmap(source, source.getWidth() / 4, 0, (source.getWidth() / 2 - source.getWidth() / 4) + radius, source.getHeight());
        // With W = 1001, W/4, W/2 and W*3/4 are 250, 500 and 750, so lh, lc and rc are each 250 +
        // radius wide.
        final Bitmap rc = Bitmap.createBitmap(source, source.getWidth() / 2, 0, (source.getWidth() * 3 / 4 - source.getWidth() / 2) + radius, source.getHeight());
        // For W = 1001, rh is 1001 - 750 = 251 wide, so the leftover column from an odd width
        // lands in the last strip.
        final Bitmap rh = Bitmap.createBitmap(source, source.getWidth() * 3 / 4, 0, (source.getWidth() - source.getWidth() * 3 / 4), source.getHeight());

        /* Create output bitmaps for each strip */
        final Bitmap outLH = Bitmap.createBitmap((source.getWidth() / 4) + radius, source.getHeight(), Bitmap.Config.ARGB_8888);
        // The output bitmaps copy their strips' sizes, so each copyTo from a strip allocation
        // matches.
        final Bitmap outLC = Bitmap.createBitmap((source.getWidth() / 2 - source.getWidth() / 4) + radius, source.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap outRC = Bitmap.createBitmap((source.getWidth() * 3 / 4 - source.getWidth() / 2) + radius, source.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap outRH = Bitmap.createBitmap((source.getWidth() - source.getWidth() * 3 / 4), source.getHeight(), Bitmap.Config.ARGB_8888);

        //Create strip filter script
        StripFilterScript blur = new StripFilterScript(rs);

        // blurOutput is typed like blurInput, so it has lh's width and height and the same
        // element.
        Allocation blurInput = Allocation.createFromBitmap(rs, lh);
        Allocation blurOutput = Allocation.createTyped(rs, blurInput.getType());

        //Left Helper
        blur.setInput(blurInput);

        // The width passed is lh's widened width; the height is the full source height, which
        // every strip shares.
        blur.setParams(radius, lh.getWidth(), source.getHeight(), colorZones);

        blur.forEach(blurOutput);
        // Only passes of 1, 2 or 3 have branches; each ends by copying into outLH.
        if (passes == 1) {
            blurOutput.copyTo(outLH);
        } else if (passes == 2) {
            // outLH is still blank here and is used only to size blurOutput2; the second round
            // overwrites it.
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outLH);
            // Feeding the first output back as input makes each further pass act on the filtered
            // result.
            blur.setInput(blurOutput);
            blur.setParams(radius, lh.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);

            blurOutput2.copyTo(outLH);

        } else if (passes == 3) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outLH);
            blur.setInput(blurOutput);
            blur.setParams(radius, lh.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);
            //Apply blur to internal bitmap
            Allocation blurOutput3 = Allocation.createFromBitmap(rs, outLH);
            blur.setInput(blurOutput2);
            blur.setParams(radius, lh.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput3);

            blurOutput3.copyTo(outLH);
        }

        //Left Center

        blurInput = Allocation.createFromBitmap(rs, lc);
        // The variables are reused for the centre-left strip, with input and params set anew
        // because the script keeps the last values given.
        blurOutput = Allocation.createTyped(rs, blurInput.getType());

        blur.setInput(blurInput);

        // lc.getWidth() is W/2 - W/4 + radius, which is 260 for W = 1000 and radius 10.
        blur.setParams(radius, lc.getWidth(), source.getHeight(), colorZones);

        blur.forEach(blurOutput);
        if (passes == 1) {
            blurOutput.copyTo(outLC);
        } else if (passes == 2) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outLC);
            blur.setInput(blurOutput);
            blur.setParams(radius, lc.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);

            blurOutput2.copyTo(outLC);
        } else if (passes == 3) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outLC);
            blur.setInput(blurOutput);
            blur.setParams(radius, lc.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);
            //Apply blur to internal bitmap
            Allocation blurOutput3 = Allocation.createFromBitmap(rs, outLC);
            blur.setInput(blurOutput2);
            blur.setParams(radius, lc.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput3);

            blurOutput3.copyTo(outLC);
        }

        //Right Center

        blurInput = Allocation.createFromBitmap(rs, rc);
        blurOutput = Allocation.createTyped(rs, blurInput.getType());

        blur.setInput(blurInput);

        // rc.getWidth() is W*3/4 - W/2 + radius, which is 260 for W = 1000 and radius 10.
        blur.setParams(radius, rc.getWidth(), source.getHeight(), colorZones);

        blur.forEach(blurOutput);
        if (passes == 1) {
            blurOutput.copyTo(outRC);
        }

        // This plain if follows the passes == 1 check; since the values exclude each other, it
        // behaves like else-if.
        if (passes == 2) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outRC);
            blur.setInput(blurOutput);
            blur.setParams(radius, rc.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);

            blurOutput2.copyTo(outRC);
        } else if (passes == 3) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outRC);
            blur.setInput(blurOutput);
            blur.setParams(radius, rc.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);
            //Apply blur to internal bitmap
            Allocation blurOutput3 = Allocation.createFromBitmap(rs, outRC);
            blur.setInput(blurOutput2);
            blur.setParams(radius, rc.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput3);

            blurOutput3.copyTo(outRC);
        }

        //Right Helper

        blurInput = Allocation.createFromBitmap(rs, rh);
        // The rightmost strip has no neighbour to borrow columns from, so it ends at the right edge
        // and its params use its own width.
        blurOutput = Allocation.createTyped(rs, blurInput.getType());

        blur.setInput(blurInput);
        // rh has no radius added, so its width is W - 3W/4.
        blur.setParams(radius, rh.getWidth(), source.getHeight(), colorZones);
        blur.forEach(blurOutput);
        if (passes == 1) {
            blurOutput.copyTo(outRH);
        } else if (passes == 2) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outRH);
            blur.setInput(blurOutput);
            blur.setParams(radius, rh.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);

            blurOutput2.copyTo(outRH);
        }

        // A separate if for passes == 3 here gives the same result as else-if, because passes
        // holds one value.
        if (passes == 3) {
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outRH);
            blur.setInput(blurOutput);
            blur.setParams(radius, rh.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput2);
            //Apply blur
            Allocation blurOutput3 = Allocation.createFromBitmap(rs, outRH);
            blur.setInput(blurOutput2);
            blur.setParams(radius, rh.getWidth(), source.getHeight(), colorZones);
            blur.forEach(blurOutput3);

            blurOutput3.copyTo(outRH);
        }
        //Clean up memory
        blurInput.destroy();
        blur.destroy();
        // finish() blocks until queued kernels and copies are done, before the context is
        // destroyed.
        rs.finish();
        rs.destroy();

        final ArrayList<Bitmap> out = new ArrayList<>();
        // The strips are added left to right; the first three include their radius extension
        // columns.
        out.add(0, outLH);
        out.add(1, outLC);
        out.add(2, outRC);
        out.add(3, outRH);
        return out;
    }
}
