/*
 * Stores the application context in a static field for code that has no Context of its own, and
 * sets the widget loading mode once at startup. getContext returns null until onCreate has run.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Application;
import android.content.Context;

import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;

/**
 * 应用入口：保存应用上下文，启动时确定 widget 的加载模式
 */
public class MDApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        WidgetConfigLoader.initWidgetMode();
    }

    public static Context getContext() {
        return context;
    }
}
