/*
 * A ViewPager whose swiping can be switched off at runtime while page changes made in code still
 * work; the flag starts true, so it behaves as a normal pager until setPagingEnabled(false).
 */
package com.zenvarix.lumolift.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is off this returns false without calling the parent, so drag gestures are
        // ignored and never turn pages.
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Declining to intercept leaves touches to the child views, so buttons inside a page still
        // respond while swiping is disabled.
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    public void addOnPageChangeListener(ViewPager.SimpleOnPageChangeListener listener) {
        // Overload taking only the simple listener type; it forwards the listener to the pager's
        // normal registration.
        super.addOnPageChangeListener(listener);
    }
}
