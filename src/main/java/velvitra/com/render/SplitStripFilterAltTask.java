/*
 * Cuts a source bitmap into four vertical strips, filters each with StripFilterAltScript on
 * RenderScript, and returns the four results in an ArrayList in left-to-right order. The first
 * three strips are widened by radius columns into their right neighbour, which gives the kernel
 * context past each seam; the last strip stops at the image edge. Each strip is filtered once. For
 * passes of 2 or 3, the previous output is fed back in as input for another round. One script
 * instance and one RenderScript context serve all four strips in turn and are destroyed before
 * returning.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import filter.script.kernel.StripFilterAltScript;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SplitStripFilterAltTask implements Callable<ArrayList<Bitmap>> {
    private final HueShiftParams params;

    public SplitStripFilterAltTask(HueShiftParams params) {
        this.params = params;
    }

    @Override
    public ArrayList<Bitmap> call() {

        /* Pass parameters */
        final Context context = this.params.getContextRef().get();
        final Bitmap source = this.params.getSource();
        // radius is both the number of columns each inner strip is widened by and the first kernel
        // parameter; colorZones passes straight through to the kernel.
        final int radius = this.params.getRadius(), colorZones = this.params.getColorZones(), passes = this.params.getPasses();

        //Create RenderScript.
        RenderScript rs = RenderScript.create(context);

        //Split source image into strips, all but the last extended by the radius
        final Bitmap lh = Bitmap.createBitmap(source, 0, 0, (source.getWidth() / 4) + radius, source.getHeight());
        // Each strip reaches the next one's start, so no column is lost when W is not a multiple
        // of four. With W = 1000 and radius = 10, lh spans 0..259, lc 250..509, rc 500..759 and rh
        // 750..999. rc needs 3W/4 + radius <= W or createBitmap throws, which limits radius to 250
        // here.
        final Bitmap lc = Bitmap.createBitmap(source, source.getWidth() / 4, 0, (source.getWidth() / 2 - source.getWidth() / 4) + radius, source.getHeight());
        // W * 3 / 4 multiplies before dividing, so rc ends at floor(3W/4). For W = 1003 its width
        // is 752 - 501 + radius = 251 + radius.
        final Bitmap rc = Bitmap.createBitmap(source, source.getWidth() / 2, 0, (source.getWidth() * 3 / 4 - source.getWidth() / 2) + radius, source.getHeight());
        // rh gets W - 3W/4 columns, 251 for W = 1003, with no radius added.
        final Bitmap rh = Bitmap.createBitmap(source, source.getWidth() * 3 / 4, 0, (source.getWidth() - source.getWidth() * 3 / 4), source.getHeight());

        /* Create output bitmaps for each strip */
        final Bitmap outLH = Bitmap.createBitmap((source.getWidth() / 4) + radius, source.getHeight(), Bitmap.Config.ARGB_8888);
        // Each output bitmap is sized exactly like its source strip, so the final copyTo from that
        // strip's allocation matches.
        final Bitmap outLC = Bitmap.createBitmap((source.getWidth() / 2 - source.getWidth() / 4) + radius, source.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap outRC = Bitmap.createBitmap((source.getWidth() * 3 / 4 - source.getWidth() / 2) + radius, source.getHeight(), Bitmap.Config.ARGB_8888);
        final Bitmap outRH = Bitmap.createBitmap((source.getWidth() - source.getWidth() * 3 / 4), source.getHeight(), Bitmap.Config.ARGB_8888);

        //Create strip filter script
        StripFilterAltScript blur = new StripFilterAltScript(rs);

        // createFromBitmap copies lh's pixels into a script allocation; blurOutput takes the same
        // type, so it has lh's dimensions.
        Allocation blurInput = Allocation.createFromBitmap(rs, lh);
        Allocation blurOutput = Allocation.createTyped(rs, blurInput.getType());

        //Left Helper
        blur.setInput(blurInput);

        // Every crop starts at row 0 and spans the full height, so the source height is also each
        // strip's height.
        blur.setParams(radius, lh.getWidth(), source.getHeight(), colorZones);

        blur.forEach(blurOutput);
        // Passes of 1, 2 and 3 each end with a copy into outLH.
        if (passes == 1) {
            blurOutput.copyTo(outLH);
        } else if (passes == 2) {
            // blurOutput2 is made from the still-blank outLH only to get an allocation the size of
            // the strip; the kernel overwrites its contents.
            Allocation blurOutput2 = Allocation.createFromBitmap(rs, outLH);
            // The first round's output becomes the input, so each extra pass filters the previous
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
        // blurInput and blurOutput are reassigned for the centre-left strip. setInput and
        // setParams are called again because the script holds the last values set.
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

        // rc's width is W*3/4 - W/2 + radius; the kernel gets this width, not a quarter of the
        // source.
        blur.setParams(radius, rc.getWidth(), source.getHeight(), colorZones);

        blur.forEach(blurOutput);
        if (passes == 1) {
            blurOutput.copyTo(outRC);
        }
        // This is a separate if rather than else-if, but passes 1 and 2 exclude each other, so the
        // result is the same.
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
        // No strip lies to the right of this one, so it gets no extra columns, ends at the right
        // edge, and its params carry its own width.
        blurOutput = Allocation.createTyped(rs, blurInput.getType());

        blur.setInput(blurInput);
        // rh.getWidth() is W - 3W/4 with no radius, so the kernel sees the narrower last strip.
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
        } else if (passes == 3) {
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
        // finish() waits for queued kernels and copies to complete before the context is torn
        // down.
        rs.finish();
        rs.destroy();

        final ArrayList<Bitmap> out = new ArrayList<>();
        // The list order matches the strips' left-to-right position; indices 0 to 2 carry radius
        // extra columns.
        out.add(0, outLH);
        out.add(1, outLC);
        out.add(2, outRC);
        out.add(3, outRH);
        return out;
    }
}
