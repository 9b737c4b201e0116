/*
 * Drawer layout that can stop claiming touch events from its children. One flag decides whether
 * onInterceptTouchEvent defers to the standard drawer logic or declines at once. Both lock-mode
 * changes and child disallow requests set that flag.
 */
package velvitra.com;

import androidx.drawerlayout.widget.DrawerLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BetterDrawerLayout extends DrawerLayout 
{
    private boolean interceptBlocked;

    public BetterDrawerLayout(Context context, AttributeSet attributeSet) 
    {
        super(context, attributeSet);
    }

    @Override
    public void setDrawerLockMode(int mode, int edgeGravity) 
    {
        super.setDrawerLockMode(mode, edgeGravity);
        // Only locked-open sets the block. Any other mode, including locked-closed, clears it.
        this.interceptBlocked = mode == LOCK_MODE_LOCKED_OPEN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) 
    {
        if (this.interceptBlocked) 
        {
            return false;
        }

        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) 
    {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // The last caller wins. A child passing false lifts a block set through setDrawerLockMode with mode 2.
        this.interceptBlocked = disallowIntercept;
    }
}
