/*
 * A ViewPager whose swiping can be switched off through pagingEnabled or setPagingEnabled. While
 * it is disabled, both touch handling and interception return false, so page swipes never start
 * and touches pass on to child views.
 */
package com.raltatia.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Custom ViewPager that allows the disabling of swipe using a boolean variable.
 */
public class LockableViewPager extends ViewPager {

    public boolean pagingEnabled = true;
    private boolean fullscreen = false;

    public LockableViewPager(Context context) {
        this(context, null);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockableViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here leaves the event unconsumed instead of letting the pager scroll.
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting keeps gestures with the children while paging is disabled.
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }
}
