/*
 * Wraps a window's view in a layout where a rightward drag that starts near the left edge slides
 * the view along. Letting go past a third of the width calls popForSwipeBack. The inner layout
 * reads mSwipeBackEnable at each touch-down, so changing it affects the next gesture, not one
 * already in progress.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 支持从左边缘滑动返回的窗口
 */
public class MDSwipeBackFragment extends MDFragment {

    private boolean mSwipeBackEnable = true;

    /**
     * 包裹窗口视图：从左边缘向右拖过三分之一宽度即关闭窗口
     */
    protected View attachToSwipeBack(View view) {
        SwipeBackLayout layout = new SwipeBackLayout(view.getContext());
        layout.addView(view);
        return layout;
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }

    private class SwipeBackLayout extends FrameLayout {
        private final float edgeSize;
        private final int touchSlop;
        private float downX;
        private boolean tracking;
        private boolean dragging;

        SwipeBackLayout(Context context) {
            super(context);
            // 20 dp in pixels: at density 3 the edge zone is the leftmost 60 px.
            edgeSize = 20 * context.getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    tracking = mSwipeBackEnable && downX < edgeSize;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Intercepts once the finger is more than the touch slop to the right of its
                    // start. From then on events come to onTouchEvent, and the child gets a
                    // cancel.
                    dragging = tracking && ev.getX() - downX > touchSlop;
                    break;
                default:
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!tracking) {
                return super.onTouchEvent(ev);
            }
            View content = getChildAt(0);
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // Clamped at 0, so dragging back past the start point never moves the content
                // left.
                content.setTranslationX(Math.max(0, ev.getX() - downX));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tracking = false;
                dragging = false;
                // Only a lift, not a cancel, can close the window: at a width of 1080 px the
                // content must be more than 360 px in.
                if (action == MotionEvent.ACTION_UP && content.getTranslationX() > getWidth() / 3f) {
                    popForSwipeBack();
                }
                // Reset in every case, so a window that stays open snaps back into place.
                content.setTranslationX(0);
            }
            return true;
        }
    }
}
