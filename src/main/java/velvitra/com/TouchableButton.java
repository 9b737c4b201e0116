/*
 * Button whose performClick reports success without calling the superclass, so neither a tap nor
 * an accessibility click runs an OnClickListener set on it.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class TouchableButton extends AppCompatButton {
    public TouchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TouchableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean performClick() {
        return true;
    }
}
