/*
 * Plain ViewPager subclass with only the constructor that XML inflation calls, so it behaves
 * exactly as ViewPager.
 */
package velvitra.com;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The guide's page pager.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
