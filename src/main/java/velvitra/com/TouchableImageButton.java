/*
 * Image button whose performClick returns true without calling super, so a set OnClickListener
 * never runs from taps or accessibility clicks.
 */
package velvitra.com;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class TouchableImageButton extends AppCompatImageButton {

    public TouchableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        return true;
    }
}
