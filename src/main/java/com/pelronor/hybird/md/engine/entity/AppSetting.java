/*
 * The appSetting section of config.json. Only autoLaunch starts true; the other fields start false
 * or null.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonArray;

/**
 * config.json 的 appSetting 部分
 */
public class AppSetting {
    public boolean debugMode;
    public String appOrientation;
    public String frameBackground;
    public boolean statusBarAppearance;
    public boolean fullScreen;
    /** 页面加载完成后自动关闭启动页；为 false 时等待 md.removeLaunchView */
    public boolean autoLaunch = true;
    public boolean showProgress;
    /**
     * The whitelist is kept as a raw JSON array.
     */
    public JsonArray whitelist;
}
