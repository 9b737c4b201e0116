/*
 * Seek bar that maps progress to a lightness between full value and a mid value that can be set.
 * setColor and setMidValue only repaint the track, which is a full-to-mid gradient in the colour's
 * hue and saturation. The thumb is never moved here, and getLightness converts its position.
 */
package velvitra.com.HSVchooser;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Tint bar: progress 0..100 runs the lightness (value, percent) from 100 down to the mid value.
 * The track shows that range in the hue and saturation of the colour last set.
 */
public class TintSeekBar extends AppCompatSeekBar {

    private float midValue = 50f;
    private float hue = 0f;
    private float saturation = 0f;

    public TintSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        drawTrack();
    }

    public void setMidValue(float midValue) {
        this.midValue = midValue;
        drawTrack();
    }

    /**
     * 100 at progress 0, the mid value at full progress; with mid 50, 100 - progress * 0.5.
     */
    public float getLightness() {
        // Mid 40 and progress 25 of 100 give 100 - 25 × 60 / 100 = 85. A mid above 100 makes the
        // lightness rise with progress instead of falling.
        return 100f - getProgress() * (100f - midValue) / getMax();
    }

    /**
     * Takes the colour's hue and saturation for the track; the thumb stays where it is.
     */
    public void setColor(int color) {
        float[] hsv = HsvColor.colorToHsv(color);
        hue = hsv[0];
        saturation = hsv[1];
        drawTrack();
    }

    private void drawTrack() {
        int[] colors = new int[]{new HsvColor(new float[]{hue, saturation, 100f}).toColor(),
                new HsvColor(new float[]{hue, saturation, midValue}).toColor()};
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    }
}
