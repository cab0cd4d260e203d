/*
 * A ViewPager whose touch handling can be turned off with setPagingEnabled. Page changes made in
 * code still work, since only the touch entry points are gated.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be switched off.
 */
public class ArticleViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public ArticleViewPager(Context context) {
        super(context);
    }

    public ArticleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while paging is off the superclass never sees the event. The
        // event is then reported as not consumed, and it can pass on to parent views.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves touches with the child pages, so their own taps and scrolls
        // keep working while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
