/*
 * Builds the empty FrameLayout that holds a window Fragment, sized to fill its parent in both
 * directions.
 */
package com.pelronor.hybird.md.engine.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 引擎视图容器工厂
 */
public class WidgetFactory {

    /**
     * 窗口Fragment的容器，铺满父布局
     */
    public static FrameLayout create(Context context) {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }
}
