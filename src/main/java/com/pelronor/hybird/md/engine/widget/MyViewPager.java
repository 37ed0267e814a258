/*
 * A ViewPager whose swipe gestures can be switched off while it runs. While canScroll is false,
 * both touch hooks answer false, so touches go on to the pages' own views.
 */
package com.pelronor.hybird.md.engine.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * 可禁止手势滑动的ViewPager
 */
public class MyViewPager extends ViewPager {

    private boolean canScroll = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits: with canScroll false the superclass never sees the event, so no drag can
        // start.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
