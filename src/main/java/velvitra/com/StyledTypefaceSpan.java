/*
 * Measuring and drawing run the same style carry-over, so the measured width matches the drawn
 * text.
 */
package velvitra.com;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures text with the given typeface. Bold or italic set by earlier spans is kept
 * as fake bold or skew where the typeface lacks that style.
 */
public class StyledTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public StyledTypefaceSpan(Typeface typeface) {
        // Must not be null, because applyTypeface calls getStyle on it.
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    private void applyTypeface(Paint paint) {
        Typeface previous = paint.getTypeface();
        int previousStyle = previous == null ? Typeface.NORMAL : previous.getStyle();
        // These are the styles the incoming paint had that the new typeface lacks. For example, a
        // previous BOLD_ITALIC (3) and a new ITALIC (2) give 3 & ~2 = 1, so only fake bold is
        // added.
        int missingStyle = previousStyle & ~typeface.getStyle();
        if ((missingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missingStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        // This is set last because the previous style has to be read from the paint before it is
        // replaced.
        paint.setTypeface(typeface);
    }
}
