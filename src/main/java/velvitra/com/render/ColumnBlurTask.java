/*
 * Cuts a bitmap into four full-height vertical strips, the first three widened by an overlap into
 * their right neighbour, and runs each strip through a chain of three RenderScript kernels. A pass
 * applies a left-right kernel, then a down kernel to its output, then a down-up kernel reading
 * both the pass input and the down result; 2 or 3 passes repeat the chain on the previous result.
 * All strips share one RenderScript context and one instance of each kernel, with inputs and
 * parameters rebound before every run. The results come back as a list in left-to-right order.
 */
package velvitra.com.render;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import filter.script.kernel.EdgeDownScript;
import filter.script.kernel.EdgeDownUpScript;
import filter.script.kernel.EdgeLeftRightScript;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Holds only its parameters; each call() creates and destroys its own RenderScript context, so
 * calls share no RenderScript state.
 */
public class ColumnBlurTask implements Callable<ArrayList<Bitmap>> {

    private final BlurParams params;

    public ColumnBlurTask(BlurParams params) {
        this.params = params;
    }

    // Splits the bitmap into four vertical columns, blurs each one and returns them in order
    @Override
    public ArrayList<Bitmap> call() {
        // The context is read through the reference at call time and is used only to create the
        // RenderScript context.
        Context ctx = params.getContextRef().get();
        Bitmap bitmap = params.getSource();
        // overlap is how many extra pixel columns strips one to three take from their right
        // neighbour; it is also passed to both the down and down-up kernels.
        int overlap = params.getOverlap();
        int hueRange = params.getHueRange();
        int satRange = params.getSatRange();
        int valueRange = params.getValueRange();
        int colorZones = params.getColorZones();
        // Chain length per strip, handled by the if/else blocks below.
        int passes = params.getPasses();

        // Released by rs.destroy() once all four strips are done.
        RenderScript rs = RenderScript.create(ctx);
        Bitmap columnOne;
        Bitmap blurredColumnOne;
        Bitmap columnTwo;
        Bitmap blurredColumnTwo;
        Bitmap columnThree;
        Bitmap blurredColumnThree;
        Bitmap columnFour;
        Bitmap blurredColumnFour;

        // Integer division: for a 1000-pixel-wide bitmap each column is 250 wide, and the columns
        // start at x = 0, 250, 500 and 750. Widths not divisible by 4 round down, so 1003 gives
        // starts 0, 250, 501 and 752; each column reaches the next start, so none is lost.
        final int columnWidth = bitmap.getWidth() / 4;
        // Every strip spans all rows, so its height equals bitmap.getHeight(), the height passed
        // to every setParams call.
        final int columnHeight = bitmap.getHeight();

        // The first three columns extend overlap pixels into their right-hand neighbour, so
        // adjacent strips share pixels at the seams; the fourth has no right neighbour and takes
        // none. createBitmap throws IllegalArgumentException if a strip runs past the right edge,
        // so overlap must stay within width - 3*width/4 (250 for a width of 1000).
        columnOne = Bitmap.createBitmap(bitmap, 0, 0,
                overlap + columnWidth, columnHeight);
        // With width 1000 and overlap 20 the strips cover x 0 to 269, 250 to 519, 500 to 769 and
        // 750 to 999, so each seam region of 20 pixels lies in two strips.
        columnTwo = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 4, 0,
                overlap + bitmap.getWidth() / 2 - columnWidth, columnHeight);
        columnThree = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0,
                overlap + (3 * bitmap.getWidth()) / 4 - bitmap.getWidth() / 2, columnHeight);
        // The fourth column ends at the right edge: a width of 1003 gives 752 + 251 = 1003.
        columnFour = Bitmap.createBitmap(bitmap, (3 * bitmap.getWidth()) / 4, 0,
                bitmap.getWidth() - (3 * bitmap.getWidth()) / 4, columnHeight);

        // Result bitmaps with each strip's size that the copyTo calls below write into. With
        // passes below 1 no branch copies anything and these are returned as made here.
        blurredColumnOne = Bitmap.createBitmap(columnOne);
        blurredColumnTwo = Bitmap.createBitmap(columnTwo);
        blurredColumnThree = Bitmap.createBitmap(columnThree);
        blurredColumnFour = Bitmap.createBitmap(columnFour);

        // First column
        Allocation firstColumnInput = Allocation.createFromBitmap(
                rs, columnOne, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // Second buffer made from the same bitmap, so it has the column's dimensions; it receives
        // the output of leftRightScript.forEach.
        Allocation firstColumnLeftRight = Allocation.createFromBitmap(
                rs, columnOne, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The three scripts created here are reused for all four columns. Each column hands them
        // its own allocations and calls setParams again with its own width, so those calls must
        // precede each run.
        EdgeLeftRightScript leftRightScript = new EdgeLeftRightScript(rs);
        // The left-right kernel gets the pass input both as its bound input and as forEach's
        // in-allocation, and writes into the second buffer.
        leftRightScript.setInput(firstColumnInput);

        leftRightScript.forEach(firstColumnInput, firstColumnLeftRight);
        // createTyped reuses the Type, so the down output has the strip's width, height and
        // element with no bitmap behind it.
        Allocation firstColumnDown = Allocation.createTyped(rs, firstColumnLeftRight.getType());
        EdgeDownScript downScript = new EdgeDownScript(rs);
        downScript.setInput(firstColumnLeftRight);
        // Argument order is width, height, overlap, then the three ranges; for a 1000-wide bitmap
        // with overlap 20 this width is 270.
        downScript.setParams(columnOne.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
        downScript.forEach(firstColumnDown);

        // Each pass chains three stages. The left-right output is handed to the down stage, and
        // the down-up stage gets both the pass input and the down result.
        Allocation firstColumnDownUp = Allocation.createTyped(rs, firstColumnInput.getType());
        EdgeDownUpScript downUpScript = new EdgeDownUpScript(rs);
        downUpScript.setInput(firstColumnInput);
        downUpScript.setDownResult(firstColumnDown);
        // Unlike the down kernel, this setParams takes width and height last, after colorZones;
        // all seven arguments are ints, so a swapped order would still compile.
        downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnOne.getWidth(), bitmap.getHeight());
        downUpScript.forEach(firstColumnDownUp);

        // passes picks the chain length: 1 stops after this pass, 2 runs one more, and any value
        // of 3 or more runs exactly three; 0 or a negative count copies nothing into the result.
        if (passes == 1) {
            // 1 pass only
            firstColumnDownUp.copyTo(blurredColumnOne);
        } else if (passes >= 2) {
            // 2 passes:
            leftRightScript.setInput(firstColumnDownUp);
            Allocation firstColumnLeftRight2 = Allocation.createTyped(rs, firstColumnDownUp.getType());
            // Second-pass buffers take their Type from the first pass's output, which has the
            // strip's size.
            Allocation firstColumnDown2 = Allocation.createTyped(rs, firstColumnLeftRight2.getType());
            leftRightScript.forEach(firstColumnDownUp, firstColumnLeftRight2);
            downScript.setInput(firstColumnLeftRight2);
            downScript.setParams(columnOne.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
            downScript.forEach(firstColumnDown2);
            // Output of the second pass goes into an allocation built from the result bitmap, so
            // it matches the strip; copyTo moves it into that bitmap when passes is 2.
            Allocation blurredColumnOneCopy2 = Allocation.createFromBitmap(rs, blurredColumnOne);
            downUpScript.setInput(firstColumnDownUp);
            downUpScript.setDownResult(firstColumnDown2);
            downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnOne.getWidth(), bitmap.getHeight());
            downUpScript.forEach(blurredColumnOneCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnOneCopy2.copyTo(blurredColumnOne);
            } else {
                // 3 passes:
                leftRightScript.setInput(blurredColumnOneCopy2);
                // The third pass starts from the second pass's output, which also serves below as
                // the down-up kernel's input.
                Allocation firstColumnLeftRight3 = Allocation.createTyped(rs, blurredColumnOneCopy2.getType());
                Allocation firstColumnDown3 = Allocation.createTyped(rs, firstColumnLeftRight3.getType());
                leftRightScript.forEach(blurredColumnOneCopy2, firstColumnLeftRight3);
                // Also built from the result bitmap, which still holds its initial content because
                // the second pass's output stayed in its own allocation; the down-up run writes
                // into it.
                Allocation blurredColumnOneCopy3 = Allocation.createFromBitmap(rs, blurredColumnOne);
                downScript.setInput(firstColumnLeftRight3);
                downScript.setParams(columnOne.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
                downScript.forEach(firstColumnDown3);
                downUpScript.setInput(blurredColumnOneCopy2);
                downUpScript.setDownResult(firstColumnDown3);
                downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnOne.getWidth(), bitmap.getHeight());
                downUpScript.forEach(blurredColumnOneCopy3);
                blurredColumnOneCopy3.copyTo(blurredColumnOne);
            }
        }

        // Second column
        Allocation secondColumnInput = Allocation.createFromBitmap(rs, columnTwo);
        // From here the intermediates come from createTyped on the input's Type, which gives the
        // same size as the bitmap-backed buffer of the first strip.
        Allocation secondColumnLeftRight = Allocation.createTyped(rs, secondColumnInput.getType());
        Allocation secondColumnDown = Allocation.createTyped(rs, secondColumnLeftRight.getType());
        leftRightScript.setInput(secondColumnInput);
        leftRightScript.forEach(secondColumnInput, secondColumnLeftRight);
        downScript.setInput(secondColumnLeftRight);
        // columnTwo reaches overlap pixels past the third column's start.
        downScript.setParams(columnTwo.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
        downScript.forEach(secondColumnDown);
        Allocation secondColumnDownUp = Allocation.createTyped(rs, secondColumnInput.getType());
        downUpScript.setInput(secondColumnInput);
        downUpScript.setDownResult(secondColumnDown);
        // The width here is columnTwo's, 270 for a 1000-wide bitmap with overlap 20.
        downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnTwo.getWidth(), bitmap.getHeight());
        downUpScript.forEach(secondColumnDownUp);
        if (passes == 1) {
            // 1 pass only
            secondColumnDownUp.copyTo(blurredColumnTwo);
        } else if (passes >= 2) {
            // 2 passes:
            leftRightScript.setInput(secondColumnDownUp);
            // The second pass reads the first pass's result, secondColumnDownUp, as in the
            // first column.
            Allocation secondColumnLeftRight2 = Allocation.createTyped(rs, secondColumnDownUp.getType());
            Allocation secondColumnDown2 = Allocation.createTyped(rs, secondColumnLeftRight2.getType());
            leftRightScript.forEach(secondColumnDownUp, secondColumnLeftRight2);
            downScript.setInput(secondColumnLeftRight2);
            downScript.setParams(columnTwo.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
            downScript.forEach(secondColumnDown2);
            // Second-pass output for this strip, built from its result bitmap as in the first
            // strip.
            Allocation blurredColumnTwoCopy2 = Allocation.createFromBitmap(rs, blurredColumnTwo);
            downUpScript.setInput(secondColumnDownUp);
            downUpScript.setDownResult(secondColumnDown2);
            downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnTwo.getWidth(), bitmap.getHeight());
            downUpScript.forEach(blurredColumnTwoCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnTwoCopy2.copyTo(blurredColumnTwo);
            } else {
                // 3 passes:
                leftRightScript.setInput(blurredColumnTwoCopy2);
                Allocation secondColumnLeftRight3 = Allocation.createTyped(rs, blurredColumnTwoCopy2.getType());
                Allocation secondColumnDown3 = Allocation.createTyped(rs, secondColumnLeftRight3.getType());
                leftRightScript.forEach(blurredColumnTwoCopy2, secondColumnLeftRight3);
                // Third-pass output; the result bitmap still holds its initial content at this
                // point.
                Allocation blurredColumnTwoCopy3 = Allocation.createFromBitmap(rs, blurredColumnTwo);
                downScript.setInput(secondColumnLeftRight3);
                downScript.setParams(columnTwo.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
                downScript.forEach(secondColumnDown3);
                downUpScript.setInput(blurredColumnTwoCopy2);
                downUpScript.setDownResult(secondColumnDown3);
                downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnTwo.getWidth(), bitmap.getHeight());
                downUpScript.forEach(blurredColumnTwoCopy3);
                blurredColumnTwoCopy3.copyTo(blurredColumnTwo);
            }
        }

        // Third column
        Allocation thirdColumnInput = Allocation.createFromBitmap(rs, columnThree);
        Allocation thirdColumnLeftRight = Allocation.createTyped(rs, thirdColumnInput.getType());
        Allocation thirdColumnDown = Allocation.createTyped(rs, thirdColumnLeftRight.getType());
        leftRightScript.setInput(thirdColumnInput);
        leftRightScript.forEach(thirdColumnInput, thirdColumnLeftRight);
        downScript.setInput(thirdColumnLeftRight);
        // columnThree likewise reaches overlap pixels past the fourth column's start.
        downScript.setParams(columnThree.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
        downScript.forEach(thirdColumnDown);
        Allocation thirdColumnDownUp = Allocation.createTyped(rs, thirdColumnInput.getType());
        downUpScript.setInput(thirdColumnInput);
        downUpScript.setDownResult(thirdColumnDown);
        // The width here is columnThree's, 270 for a 1000-wide bitmap with overlap 20.
        downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnThree.getWidth(), bitmap.getHeight());
        downUpScript.forEach(thirdColumnDownUp);
        if (passes == 1) {
            // 1 pass only
            thirdColumnDownUp.copyTo(blurredColumnThree);
        }
        // A separate if rather than else-if behaves the same, since passes cannot be both 1 and 2
        // or more.
        if (passes >= 2) {
            // 2 passes:
            leftRightScript.setInput(thirdColumnDownUp);
            // The first-pass variables are reassigned to new allocations, so after this block they
            // name the last pass's buffers.
            thirdColumnLeftRight = Allocation.createTyped(rs, thirdColumnDownUp.getType());
            thirdColumnDown = Allocation.createTyped(rs, thirdColumnLeftRight.getType());
            leftRightScript.forEach(thirdColumnDownUp, thirdColumnLeftRight);
            Allocation blurredColumnThreeCopy2 = Allocation.createFromBitmap(rs, blurredColumnThree);
            downScript.setInput(thirdColumnLeftRight);
            downScript.setParams(columnThree.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
            downScript.forEach(thirdColumnDown);
            downUpScript.setInput(thirdColumnDownUp);
            downUpScript.setDownResult(thirdColumnDown);
            downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnThree.getWidth(), bitmap.getHeight());
            downUpScript.forEach(blurredColumnThreeCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnThreeCopy2.copyTo(blurredColumnThree);
                // Freed right after its data has been copied into the result bitmap.
                blurredColumnThreeCopy2.destroy();
            } else {
                // 3 passes:
                leftRightScript.setInput(blurredColumnThreeCopy2);
                thirdColumnLeftRight = Allocation.createTyped(rs, blurredColumnThreeCopy2.getType());
                thirdColumnDown = Allocation.createTyped(rs, thirdColumnLeftRight.getType());
                leftRightScript.forEach(blurredColumnThreeCopy2, thirdColumnLeftRight);
                Allocation blurredColumnThreeCopy3 = Allocation.createFromBitmap(rs, blurredColumnThree);
                downScript.setInput(thirdColumnLeftRight);
                downScript.setParams(columnThree.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
                downScript.forEach(thirdColumnDown);
                downUpScript.setInput(blurredColumnThreeCopy2);
                downUpScript.setDownResult(thirdColumnDown);
                downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnThree.getWidth(), bitmap.getHeight());
                downUpScript.forEach(blurredColumnThreeCopy3);
                blurredColumnThreeCopy3.copyTo(blurredColumnThree);
                blurredColumnThreeCopy2.destroy();
                blurredColumnThreeCopy3.destroy();
            }
        }
        // These names refer to the input and to the buffers of the last pass that ran.
        thirdColumnLeftRight.destroy();
        thirdColumnDown.destroy();
        thirdColumnInput.destroy();
        // Fourth column
        Allocation fourthColumnInput = Allocation.createFromBitmap(rs, columnFour);
        Allocation fourthColumnLeftRight = Allocation.createTyped(rs, fourthColumnInput.getType());
        Allocation fourthColumnDown = Allocation.createTyped(rs, fourthColumnLeftRight.getType());
        leftRightScript.setInput(fourthColumnInput);
        leftRightScript.forEach(fourthColumnInput, fourthColumnLeftRight);
        downScript.setInput(fourthColumnLeftRight);
        // columnFour has no overlap and ends at the right edge, so its own width is passed here.
        downScript.setParams(columnFour.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
        downScript.forEach(fourthColumnDown);
        Allocation fourthColumnDownUp = Allocation.createTyped(rs, fourthColumnInput.getType());
        downUpScript.setInput(fourthColumnInput);
        downUpScript.setDownResult(fourthColumnDown);
        downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnFour.getWidth(), bitmap.getHeight());
        downUpScript.forEach(fourthColumnDownUp);
        if (passes == 1) {
            // 1 pass only
            fourthColumnDownUp.copyTo(blurredColumnFour);
        } else if (passes >= 2) {
            // 2 passes:
            leftRightScript.setInput(fourthColumnDownUp);
            // As in the third strip, the first-pass variables are reassigned to the buffers of
            // this pass.
            fourthColumnLeftRight = Allocation.createTyped(rs, fourthColumnDownUp.getType());
            fourthColumnDown = Allocation.createTyped(rs, fourthColumnLeftRight.getType());
            leftRightScript.forEach(fourthColumnDownUp, fourthColumnLeftRight);
            Allocation blurredColumnFourCopy2 = Allocation.createFromBitmap(rs, blurredColumnFour);
            downScript.setInput(fourthColumnLeftRight);
            downScript.setParams(columnFour.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
            downScript.forEach(fourthColumnDown);
            downUpScript.setInput(fourthColumnDownUp);
            downUpScript.setDownResult(fourthColumnDown);
            downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnFour.getWidth(), bitmap.getHeight());
            downUpScript.forEach(blurredColumnFourCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnFourCopy2.copyTo(blurredColumnFour);
                // Freed once its data is in the result bitmap.
                blurredColumnFourCopy2.destroy();
            } else {
                // 3 passes:
                leftRightScript.setInput(blurredColumnFourCopy2);
                fourthColumnLeftRight = Allocation.createTyped(rs, blurredColumnFourCopy2.getType());
                fourthColumnDown = Allocation.createTyped(rs, fourthColumnLeftRight.getType());
                leftRightScript.forEach(blurredColumnFourCopy2, fourthColumnLeftRight);
                Allocation blurredColumnFourCopy3 = Allocation.createFromBitmap(rs, blurredColumnFour);
                downScript.setInput(fourthColumnLeftRight);
                downScript.setParams(columnFour.getWidth(), bitmap.getHeight(), overlap, hueRange, satRange, valueRange);
                downScript.forEach(fourthColumnDown);
                downUpScript.setInput(blurredColumnFourCopy2);
                downUpScript.setDownResult(fourthColumnDown);
                downUpScript.setParams(overlap, hueRange, satRange, valueRange, colorZones, columnFour.getWidth(), bitmap.getHeight());
                downUpScript.forEach(blurredColumnFourCopy3);
                blurredColumnFourCopy3.copyTo(blurredColumnFour);
                blurredColumnFourCopy2.destroy();
                blurredColumnFourCopy3.destroy();
            }
            // Runs only when passes is 2 or more, and frees the buffers of the last pass run.
            fourthColumnLeftRight.destroy();
            fourthColumnDown.destroy();
        }
        // The kernels were shared by all four strips, so they are freed only after the last one.
        leftRightScript.destroy();
        downScript.destroy();
        downUpScript.destroy();
        // finish() blocks until the context's queued work is done before destroy() releases the
        // context.
        rs.finish();
        rs.destroy();

        // Create new list, and add results in correct order:
        ArrayList<Bitmap> columns = new ArrayList<>();
        // Indices 0 to 3 follow the columns from left to right. The first three bitmaps carry
        // overlap pixels of their right-hand neighbour.
        columns.add(0, blurredColumnOne);
        columns.add(1, blurredColumnTwo);
        columns.add(2, blurredColumnThree);
        columns.add(3, blurredColumnFour);
        return columns;
    }
}
