/*
 * Holds one widget's config.json; appSetting and appInfo start as empty objects rather than null.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonObject;

/**
 * widget 的 config.json
 */
public class ConfigInfo {
    public String defaultSrc;
    public AppSetting appSetting = new AppSetting();
    public AppInfo appInfo = new AppInfo();
    /** 第三方模块配置，按模块名取 */
    public JsonObject thirdPartySDKConfig;
}
