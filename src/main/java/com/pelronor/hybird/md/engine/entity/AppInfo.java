package com.pelronor.hybird.md.engine.entity;

/**
 * config.json 的 appInfo 部分
 */
public class AppInfo {
    /**
     * Field names must match the keys of the appInfo section.
     */
    public String appuid;
    public String useruid;
    public String signInfo;
}
