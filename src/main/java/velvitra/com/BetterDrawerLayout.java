package velvitra.com;

import a.l.a.a_2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BetterDrawerLayout extends a_2 
{
    private boolean interceptBlocked;

    public BetterDrawerLayout(Context context, AttributeSet attributeSet) 
    {
        super(context, attributeSet);
    }

    @Override
    public void T(int mode, int value) 
    {
        super.T(mode, value);
        // Only mode 2 blocks interception. Any other mode lifts the block, whatever a child
        // requested before.
        this.interceptBlocked = mode == 2;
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
    public void requestDisallowInterceptTouchEvent(boolean z) 
    {
        super.requestDisallowInterceptTouchEvent(z);
        // The last caller wins. A child passing false lifts a block set through T with mode 2.
        this.interceptBlocked = z;
    }
}
