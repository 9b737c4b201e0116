/*
 * Seek bar for the HSV value in percent. setColor keeps the colour's hue and saturation, redraws a
 * black-to-full-value gradient in them, and puts the thumb at the colour's value.
 */
package velvitra.com.HSVchooser;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Value bar, progress = value in percent (0..100). The track runs from black to full value at the
 * hue and saturation of the colour last set, which the bar keeps.
 */
public class LightnessSeekBar extends AppCompatSeekBar {

    private float hue = 0f;
    /**
     * Saturation is 0 until a colour is set, so the first track runs from black to white.
     */
    private float saturation = 0f;

    public LightnessSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        drawTrack();
    }

    /**
     * Keeps the colour's hue and saturation and puts the thumb at its value.
     */
    public void setColor(int color) {
        float[] hsv = HsvColor.colorToHsv(color);
        hue = hsv[0];
        saturation = hsv[1];
        drawTrack();
        setProgress(Math.round(hsv[2]));
    }

    private void drawTrack() {
        // Two stops are enough: value 0 is black for any hue, and value 100 is the brightest form
        // of this hue and saturation.
        int[] colors = new int[]{new HsvColor(new float[]{hue, saturation, 0f}).toColor(),
                new HsvColor(new float[]{hue, saturation, 100f}).toColor()};
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    }
}
