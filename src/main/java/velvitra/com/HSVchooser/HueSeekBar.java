/*
 * Seek bar for hue whose track is repainted each time a colour is set. It keeps that colour's
 * saturation and value, draws every hue with them, and moves the thumb to the colour's hue.
 * setCustomColor leaves the thumb where it was for greys and black.
 */
package velvitra.com.HSVchooser;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Hue bar, progress = hue in degrees (0..360). The track shows every hue at the saturation and
 * value of the colour last set, which the bar keeps.
 */
public class HueSeekBar extends AppCompatSeekBar {

    private float saturation = 100f;
    private float value = 100f;

    public HueSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Max 360 lets progress read directly as degrees; 0 and 360 are the same hue.
        setMax(360);
        drawTrack();
    }

    /**
     * Keeps the colour's saturation and value and puts the thumb at its hue.
     */
    public void setColor(int color) {
        float[] hsv = HsvColor.colorToHsv(color);
        saturation = hsv[1];
        value = hsv[2];
        drawTrack();
        // The track is redrawn before the thumb moves, so the new gradient is in place when
        // progress listeners fire.
        setProgress(Math.round(hsv[0]));
    }

    /**
     * As setColor, but a grey or black colour, which has no hue, leaves the thumb on the hue
     * chosen before.
     */
    public void setCustomColor(int color) {
        float[] hsv = HsvColor.colorToHsv(color);
        saturation = hsv[1];
        value = hsv[2];
        drawTrack();
        // colorToHsv gives hue 0 for greys and black, so moving the thumb there would lose the hue
        // chosen before.
        if (hsv[1] > 0f && hsv[2] > 0f) {
            setProgress(Math.round(hsv[0]));
        }
    }

    public float getHue() {
        return getProgress();
    }

    private void drawTrack() {
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            // Seven stops at 0, 60 and so on up to 360 degrees; the last one repeats red so the
            // gradient closes the circle.
            colors[i] = new HsvColor(new float[]{i * 60f, saturation, value}).toColor();
        }
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    }
}
