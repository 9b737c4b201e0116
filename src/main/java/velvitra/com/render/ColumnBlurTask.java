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
 * Callable that blurs a bitmap in four vertical strips and returns the four blurred strips; the
 * source bitmap is only read through createBitmap.
 */
public class ColumnBlurTask implements Callable<ArrayList<Bitmap>> {

    private final BlurParams msg;

    public ColumnBlurTask(BlurParams params) {
        this.msg = params;
    }

    // Splits the bitmap into four vertical columns, blurs each one and returns them in order
    @Override
    public ArrayList<Bitmap> call() {
        Context ctx = msg.getContextRef().get();
        Bitmap bitmap = msg.getSource();
        int overlap = msg.getOverlap();
        int rowStep = msg.getWindow();
        int radius = msg.getHeight();
        int iterations = msg.getRgb();
        int strength = msg.getStripTransparency();
        int passes = msg.getPasses();

        // One RenderScript context serves every column and is destroyed at the end of call.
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
        final int columnHeight = bitmap.getHeight();

        // The first three columns extend overlap pixels into their right-hand neighbour, so
        // adjacent strips share pixels at the seams; the fourth has no right neighbour and takes
        // none. createBitmap throws IllegalArgumentException if a strip runs past the right edge,
        // so overlap must stay within width - 3*width/4 (250 for a width of 1000).
        columnOne = Bitmap.createBitmap(bitmap, 0, 0,
                overlap + columnWidth, columnHeight);
        columnTwo = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 4, 0,
                overlap + bitmap.getWidth() / 2 - columnWidth, columnHeight);
        columnThree = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0,
                overlap + (3 * bitmap.getWidth()) / 4 - bitmap.getWidth() / 2, columnHeight);
        // The fourth column ends at the right edge: a width of 1003 gives 752 + 251 = 1003.
        columnFour = Bitmap.createBitmap(bitmap, (3 * bitmap.getWidth()) / 4, 0,
                bitmap.getWidth() - (3 * bitmap.getWidth()) / 4, columnHeight);

        // Each blurred* bitmap starts as Bitmap.createBitmap(column), matching that column's size,
        // and receives the column's final result through copyTo. When passes is 0 or less, no
        // branch copies into them and they are returned as created.
        blurredColumnOne = Bitmap.createBitmap(columnOne);
        blurredColumnTwo = Bitmap.createBitmap(columnTwo);
        blurredColumnThree = Bitmap.createBitmap(columnThree);
        blurredColumnFour = Bitmap.createBitmap(columnFour);

        // First column
        Allocation firstColumnInput = Allocation.createFromBitmap(
                rs, columnOne, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // Second buffer made from the same bitmap, so it has the column's dimensions; it receives
        // the output of firstColumnLeftRightScript.forEach.
        Allocation firstColumnLeftRight = Allocation.createFromBitmap(
                rs, columnOne, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The three scripts created here are reused for all four columns. Each column hands them
        // its own allocations and calls setParams again with its own width, so those calls must
        // precede each run.
        EdgeLeftRightScript firstColumnLeftRightScript = new EdgeLeftRightScript(rs);
        firstColumnLeftRightScript.setInput(firstColumnInput);

        firstColumnLeftRightScript.forEach(firstColumnInput, firstColumnLeftRight);
        // createTyped with the source's type gives an empty buffer of identical size and element
        // type; the down stage writes into it.
        Allocation firstColumnDown = Allocation.createTyped(rs, firstColumnLeftRight.getType());
        EdgeDownScript firstColumnDownScript = new EdgeDownScript(rs);
        firstColumnDownScript.setInput(firstColumnLeftRight);
        firstColumnDownScript.setParams(columnOne.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
        firstColumnDownScript.forEach(firstColumnDown);

        // Each pass chains three stages. The left-right output is handed to the down stage, and
        // the down-up stage gets both the pass input and the down result.
        Allocation firstColumnDownUp = Allocation.createTyped(rs, firstColumnInput.getType());
        EdgeDownUpScript firstColumnDownUpScript = new EdgeDownUpScript(rs);
        firstColumnDownUpScript.setInput(firstColumnInput);
        firstColumnDownUpScript.setDownResult(firstColumnDown);
        firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnOne.getWidth(), bitmap.getHeight());
        firstColumnDownUpScript.forEach(firstColumnDownUp);

        // passes selects how many times the chain runs: 1, 2, or 3 for any value of 3 or more.
        if (passes == 1) {
            // 1 pass only
            firstColumnDownUp.copyTo(blurredColumnOne);
        } else if (passes >= 2) {
            // 2 passes:
            firstColumnLeftRightScript.setInput(firstColumnDownUp);
            // The second pass starts from the first pass's result, firstColumnDownUp, not from the
            // original column.
            Allocation firstColumnLeftRight2 = Allocation.createTyped(rs, firstColumnDownUp.getType());
            Allocation firstColumnDown2 = Allocation.createTyped(rs, firstColumnLeftRight2.getType());
            firstColumnLeftRightScript.forEach(firstColumnDownUp, firstColumnLeftRight2);
            firstColumnDownScript.setInput(firstColumnLeftRight2);
            firstColumnDownScript.setParams(columnOne.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
            firstColumnDownScript.forEach(firstColumnDown2);
            // Output buffer built from blurredColumnOne, which has columnOne's size, so copyTo can
            // write the result straight back.
            Allocation blurredColumnOneCopy2 = Allocation.createFromBitmap(rs, blurredColumnOne);
            firstColumnDownUpScript.setInput(firstColumnDownUp);
            firstColumnDownUpScript.setDownResult(firstColumnDown2);
            firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnOne.getWidth(), bitmap.getHeight());
            firstColumnDownUpScript.forEach(blurredColumnOneCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnOneCopy2.copyTo(blurredColumnOne);
            } else {
                // 3 passes:
                firstColumnLeftRightScript.setInput(blurredColumnOneCopy2);
                // The third pass starts from the second pass's output, blurredColumnOneCopy2.
                Allocation firstColumnDownUp2 = Allocation.createTyped(rs, blurredColumnOneCopy2.getType());
                Allocation firstColumnDown3 = Allocation.createTyped(rs, firstColumnDownUp2.getType());
                firstColumnLeftRightScript.forEach(((blurredColumnOneCopy2)), firstColumnDownUp2);
                Allocation blurredColumnOneCopy3 = Allocation.createFromBitmap(rs, blurredColumnOne);
                firstColumnDownScript.setInput(((firstColumnDownUp2)));
                firstColumnDownScript.setParams(columnOne.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
                firstColumnDownScript.forEach((firstColumnDown3));
                firstColumnDownUpScript.setInput(blurredColumnOneCopy2);
                firstColumnDownUpScript.setDownResult(firstColumnDown3);
                firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnOne.getWidth(), bitmap.getHeight());
                firstColumnDownUpScript.forEach(blurredColumnOneCopy3);
                blurredColumnOneCopy3.copyTo(blurredColumnOne);
            }
        }

        // Second column
        Allocation secondColumnInput = Allocation.createFromBitmap(rs, columnTwo);
        // createTyped from secondColumnInput keeps every buffer of this column at columnTwo's
        // size, overlap included.
        Allocation secondColumnLeftRight = Allocation.createTyped(rs, secondColumnInput.getType());
        Allocation secondColumnAsOut = Allocation.createTyped(rs, secondColumnLeftRight.getType());
        firstColumnLeftRightScript.setInput(secondColumnInput);
        firstColumnLeftRightScript.forEach(secondColumnInput, secondColumnLeftRight);
        firstColumnDownScript.setInput(secondColumnLeftRight);
        // columnTwo reaches overlap pixels past the third column's start.
        firstColumnDownScript.setParams(columnTwo.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
        firstColumnDownScript.forEach((secondColumnAsOut));
        Allocation secondColumnAltDownUp = Allocation.createTyped(rs, secondColumnInput.getType());
        firstColumnDownUpScript.setInput(secondColumnInput);
        firstColumnDownUpScript.setDownResult((secondColumnAsOut));
        firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnTwo.getWidth(), bitmap.getHeight());
        firstColumnDownUpScript.forEach(secondColumnAltDownUp);
        if (passes == 1) {
            // 1 pass only
            secondColumnAltDownUp.copyTo(blurredColumnTwo);
        } else if (passes >= 2) {
            // 2 passes:
            firstColumnLeftRightScript.setInput(secondColumnAltDownUp);
            // The second pass reads the first pass's result, secondColumnAltDownUp, as in the
            // first column.
            Allocation secondColumnLeftRight2 = Allocation.createTyped(rs, secondColumnAltDownUp.getType());
            Allocation secondColumnDown2 = Allocation.createTyped(rs, secondColumnLeftRight2.getType());
            firstColumnLeftRightScript.forEach((secondColumnAltDownUp), secondColumnLeftRight2);
            firstColumnDownScript.setInput(secondColumnLeftRight2);
            firstColumnDownScript.setParams(columnTwo.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
            firstColumnDownScript.forEach((secondColumnDown2));
            Allocation blurredColumnTwoCopy2 = Allocation.createFromBitmap(rs, blurredColumnTwo);
            firstColumnDownUpScript.setInput(secondColumnAltDownUp);
            firstColumnDownUpScript.setDownResult((secondColumnDown2));
            firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnTwo.getWidth(), bitmap.getHeight());
            firstColumnDownUpScript.forEach(blurredColumnTwoCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnTwoCopy2.copyTo(blurredColumnTwo);
            } else {
                // 3 passes:
                firstColumnLeftRightScript.setInput(blurredColumnTwoCopy2);
                Allocation secondColumnDownUp2 = Allocation.createTyped(rs, blurredColumnTwoCopy2.getType());
                Allocation secondColumnDown3 = Allocation.createTyped(rs, secondColumnDownUp2.getType());
                firstColumnLeftRightScript.forEach((blurredColumnTwoCopy2), secondColumnDownUp2);
                Allocation blurredColumnTwoCopy3 = Allocation.createFromBitmap(rs, blurredColumnTwo);
                firstColumnDownScript.setInput((secondColumnDownUp2));
                firstColumnDownScript.setParams(columnTwo.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
                firstColumnDownScript.forEach((secondColumnDown3));
                firstColumnDownUpScript.setInput(blurredColumnTwoCopy2);
                firstColumnDownUpScript.setDownResult((secondColumnDown3));
                firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnTwo.getWidth(), bitmap.getHeight());
                firstColumnDownUpScript.forEach(blurredColumnTwoCopy3);
                blurredColumnTwoCopy3.copyTo(blurredColumnTwo);
            }
        }

        // Third column
        Allocation thirdColumnInput = Allocation.createFromBitmap(rs, columnThree);
        Allocation thirdColumnLeftRight = Allocation.createTyped(rs, thirdColumnInput.getType());
        Allocation thirdColumnDown = Allocation.createTyped(rs, thirdColumnLeftRight.getType());
        firstColumnLeftRightScript.setInput(thirdColumnInput);
        firstColumnLeftRightScript.forEach(thirdColumnInput, thirdColumnLeftRight);
        firstColumnDownScript.setInput(thirdColumnLeftRight);
        // columnThree likewise reaches overlap pixels past the fourth column's start.
        firstColumnDownScript.setParams(columnThree.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
        firstColumnDownScript.forEach(thirdColumnDown);
        Allocation thirdColumnAltRowStepBlurs = Allocation.createTyped(rs, thirdColumnInput.getType());
        firstColumnDownUpScript.setInput(thirdColumnInput);
        firstColumnDownUpScript.setDownResult(thirdColumnDown);
        firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnThree.getWidth(), bitmap.getHeight());
        firstColumnDownUpScript.forEach(thirdColumnAltRowStepBlurs);
        if (passes == 1) {
            // 1 pass only
            thirdColumnAltRowStepBlurs.copyTo(blurredColumnThree);
        }
        // A separate if rather than else-if. Since passes cannot be both 1 and at least 2, the
        // flow matches the other columns.
        if (passes >= 2) {
            // 2 passes:
            firstColumnLeftRightScript.setInput(thirdColumnAltRowStepBlurs);
            // New buffers typed from the previous output keep the column size for the second pass.
            thirdColumnLeftRight = Allocation.createTyped(rs, thirdColumnAltRowStepBlurs.getType());
            thirdColumnDown = Allocation.createTyped(rs, thirdColumnLeftRight.getType());
            firstColumnLeftRightScript.forEach((thirdColumnAltRowStepBlurs), thirdColumnLeftRight);
            Allocation blurredColumnThreeCopy2 = Allocation.createFromBitmap(rs, blurredColumnThree);
            firstColumnDownScript.setInput((thirdColumnLeftRight));
            firstColumnDownScript.setParams(columnThree.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
            firstColumnDownScript.forEach((thirdColumnDown));
            firstColumnDownUpScript.setInput((thirdColumnAltRowStepBlurs));
            firstColumnDownUpScript.setDownResult((thirdColumnDown));
            firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnThree.getWidth(), bitmap.getHeight());
            firstColumnDownUpScript.forEach(blurredColumnThreeCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnThreeCopy2.copyTo(blurredColumnThree);
                // destroy releases the allocation once its pixels are in blurredColumnThree; the
                // Bitmap stays valid.
                blurredColumnThreeCopy2.destroy();
            } else {
                // 3 passes:
                firstColumnLeftRightScript.setInput(blurredColumnThreeCopy2);
                thirdColumnLeftRight = Allocation.createTyped(rs, blurredColumnThreeCopy2.getType());
                thirdColumnDown = Allocation.createTyped(rs, thirdColumnLeftRight.getType());
                firstColumnLeftRightScript.forEach((blurredColumnThreeCopy2), thirdColumnLeftRight);
                Allocation blurredColumnThreeCopy3 = Allocation.createFromBitmap(rs, blurredColumnThree);
                firstColumnDownScript.setInput((thirdColumnLeftRight));
                firstColumnDownScript.setParams(columnThree.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
                firstColumnDownScript.forEach((thirdColumnDown));
                firstColumnDownUpScript.setInput((blurredColumnThreeCopy2));
                firstColumnDownUpScript.setDownResult((thirdColumnDown));
                firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnThree.getWidth(), bitmap.getHeight());
                firstColumnDownUpScript.forEach(blurredColumnThreeCopy3);
                blurredColumnThreeCopy3.copyTo(blurredColumnThree);
                blurredColumnThreeCopy2.destroy();
                blurredColumnThreeCopy3.destroy();
            }
        }
        // The third column's buffers are destroyed here, after its result has been copied into
        // blurredColumnThree.
        thirdColumnLeftRight.destroy();
        thirdColumnDown.destroy();
        thirdColumnInput.destroy();
        // Fourth column
        Allocation fourthColumnInput = Allocation.createFromBitmap(rs, columnFour);
        Allocation fourthColumnLeftRight = Allocation.createTyped(rs, fourthColumnInput.getType());
        Allocation fourthColumnDown = Allocation.createTyped(rs, fourthColumnLeftRight.getType());
        firstColumnLeftRightScript.setInput(fourthColumnInput);
        firstColumnLeftRightScript.forEach(fourthColumnInput, fourthColumnLeftRight);
        firstColumnDownScript.setInput(fourthColumnLeftRight);
        // columnFour has no overlap and ends at the right edge, so its own width is passed here.
        firstColumnDownScript.setParams(columnFour.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
        firstColumnDownScript.forEach(fourthColumnDown);
        Allocation fourthColumnAltDownUp = Allocation.createTyped(rs, fourthColumnInput.getType());
        firstColumnDownUpScript.setInput(fourthColumnInput);
        firstColumnDownUpScript.setDownResult(fourthColumnDown);
        firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnFour.getWidth(), bitmap.getHeight());
        firstColumnDownUpScript.forEach(fourthColumnAltDownUp);
        if (passes == 1) {
            // 1 pass only
            fourthColumnAltDownUp.copyTo(blurredColumnFour);
        } else if (passes >= 2) {
            // 2 passes:
            firstColumnLeftRightScript.setInput(fourthColumnAltDownUp);
            fourthColumnLeftRight = Allocation.createTyped(rs, fourthColumnAltDownUp.getType());
            fourthColumnDown = Allocation.createTyped(rs, fourthColumnLeftRight.getType());
            firstColumnLeftRightScript.forEach((fourthColumnAltDownUp), fourthColumnLeftRight);
            Allocation blurredColumnFourCopy2 = Allocation.createFromBitmap(rs, blurredColumnFour);
            firstColumnDownScript.setInput((fourthColumnLeftRight));
            firstColumnDownScript.setParams(columnFour.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
            firstColumnDownScript.forEach((fourthColumnDown));
            firstColumnDownUpScript.setInput((fourthColumnAltDownUp));
            firstColumnDownUpScript.setDownResult((fourthColumnDown));
            firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnFour.getWidth(), bitmap.getHeight());
            firstColumnDownUpScript.forEach(blurredColumnFourCopy2);
            if (passes == 2) {
                // 2 passes only
                blurredColumnFourCopy2.copyTo(blurredColumnFour);
                blurredColumnFourCopy2.destroy();
            } else {
                // 3 passes:
                firstColumnLeftRightScript.setInput(blurredColumnFourCopy2);
                fourthColumnLeftRight = Allocation.createTyped(rs, blurredColumnFourCopy2.getType());
                fourthColumnDown = Allocation.createTyped(rs, fourthColumnLeftRight.getType());
                firstColumnLeftRightScript.forEach((blurredColumnFourCopy2), fourthColumnLeftRight);
                Allocation blurredColumnFourCopy3 = Allocation.createFromBitmap(rs, blurredColumnFour);
                firstColumnDownScript.setInput((fourthColumnLeftRight));
                firstColumnDownScript.setParams(columnFour.getWidth(), bitmap.getHeight(), overlap, rowStep, radius, iterations);
                firstColumnDownScript.forEach((fourthColumnDown));
                firstColumnDownUpScript.setInput((blurredColumnFourCopy2));
                firstColumnDownUpScript.setDownResult((fourthColumnDown));
                firstColumnDownUpScript.setParams(overlap, rowStep, radius, iterations, strength, columnFour.getWidth(), bitmap.getHeight());
                firstColumnDownUpScript.forEach(blurredColumnFourCopy3);
                blurredColumnFourCopy3.copyTo(blurredColumnFour);
                blurredColumnFourCopy2.destroy();
                blurredColumnFourCopy3.destroy();
            }
            fourthColumnLeftRight.destroy();
            fourthColumnDown.destroy();
        }
        // The scripts are destroyed only after the last column, since all four columns share them.
        firstColumnLeftRightScript.destroy();
        firstColumnDownScript.destroy();
        firstColumnDownUpScript.destroy();
        // finish blocks until the work queued on rs has completed, before the context is
        // destroyed.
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
