/*
 * A ViewPager whose swiping can be switched off at runtime: SetPaging sets one flag, and both
 * touch handlers consult it, returning false instead of passing the event to ViewPager while it is
 * off.
 */
package com.velveza.aisecure.live_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ExtendViewPagerOnChannel extends ViewPager {
    private boolean PagingEnabled = true;

    public ExtendViewPagerOnChannel(Context context) {
        super(context);
    }

    public ExtendViewPagerOnChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event and leaves the current page where it is.
     */
    public void SetPaging(boolean enabled) {
        this.PagingEnabled = enabled;
    }

    // Touch events are swallowed while paging is disabled
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.PagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return this.PagingEnabled ? super.onTouchEvent(event) : false;
    }
}
