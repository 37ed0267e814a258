package com.pelronor.hybird.md.engine.entity;

/**
 * 回调给页面的内容：callbackId 对应页面的回调函数，data/error 为回传的数据
 */
public class CallbackInfo {
    /**
     * MDModule.executeCallback fills every field except name.
     */
    public String callbackId;
    public String data;
    public String error;
    /** 接收回调的 webview 名称（frameGroup 用） */
    public String name;
}
