/*
 * Keeps an activity's content view sized to the part of the window that the soft keyboard leaves
 * visible. attachTo registers a global-layout listener on the first child of the
 * android.R.id.content frame, and that listener keeps the instance alive. On each layout pass the
 * visible display height is compared with the last one seen. Only on a change is the child's
 * layout height rewritten and a new layout requested.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardHeightFixer {
    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    public static void attachTo(Activity activity) {
        new KeyboardHeightFixer(activity);
    }

    private KeyboardHeightFixer(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        adjustContentHeight();
                    }
                });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - visibleHeight;

            boolean keyboardOpen = false;
            // The keyboard counts as open when more than a quarter of the root height is hidden.
            // With a 2000 px root and 1100 px visible, the 900 px gap exceeds 500, so the height
            // becomes 1100. With 1900 px visible it resets to 2000.
            if (heightDifference > screenHeight / 4) {
                // 键盘打开
                keyboardOpen = true;
            } else {
                // 键盘关闭
                keyboardOpen = false;
            }
            if (keyboardOpen) {
                // 当键盘打开时
                contentLayoutParams.height = screenHeight - heightDifference;
            } else {
                // 当键盘关闭时
                contentLayoutParams.height = screenHeight;
            }
            contentView.requestLayout();
            // Recording the height stops the requestLayout above from re-triggering work on the
            // next layout pass.
            lastVisibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
