/*
 * WebView that asks its parents not to intercept on every touch event it receives, so enclosing
 * scrolling containers leave the rest of that gesture to the page.
 */
package velvitra.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchWebView extends WebView {

    public TouchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        requestDisallowInterceptTouchEvent(true); // Prevent parent from intercepting events
        return super.onTouchEvent(event);
    }

}
