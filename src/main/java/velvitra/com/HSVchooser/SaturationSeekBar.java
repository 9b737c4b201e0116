/*
 * Seek bar for HSV saturation in percent. A set colour gives the hue and value for a
 * grey-to-full-saturation track, and the colour's saturation places the thumb. setCustomColor
 * keeps the earlier hue for greys and the earlier thumb for black.
 */
package velvitra.com.HSVchooser;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Saturation bar, progress = saturation in percent (0..100). The track runs from grey to full
 * saturation at the hue and value of the colour last set, which the bar keeps.
 */
public class SaturationSeekBar extends AppCompatSeekBar {

    private float hue = 0f;
    /**
     * Starting at hue 0 and value 100, the first track runs from white to red.
     */
    private float value = 100f;

    public SaturationSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        drawTrack();
    }

    /**
     * Keeps the colour's hue and value and puts the thumb at its saturation.
     */
    public void setColor(int color) {
        float[] hsv = HsvColor.colorToHsv(color);
        hue = hsv[0];
        value = hsv[2];
        drawTrack();
        setProgress(Math.round(hsv[1]));
    }

    /**
     * As setColor, but the hue of a grey and the saturation of black, which such colours do not
     * have, stay as they were.
     */
    public void setCustomColor(int color) {
        float[] hsv = HsvColor.colorToHsv(color);
        // colorToHsv gives hue 0 for greys and black, so only a colour that has both saturation
        // and value replaces the hue.
        if (hsv[1] > 0f && hsv[2] > 0f) {
            hue = hsv[0];
        }
        value = hsv[2];
        drawTrack();
        // Black always reports saturation 0, so the thumb stays where it was.
        if (hsv[2] > 0f) {
            setProgress(Math.round(hsv[1]));
        }
    }

    public float getSaturation() {
        return getProgress();
    }

    private void drawTrack() {
        int[] colors = new int[]{new HsvColor(new float[]{hue, 0f, value}).toColor(),
                new HsvColor(new float[]{hue, 100f, value}).toColor()};
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    }
}
