/*
 * The method starts as "get", the timeout is in seconds, and data and headers stay raw JSON
 * objects.
 */
package com.pelronor.hybird.md.engine.entity;

import com.google.gson.JsonObject;

/**
 * md.ajax 的参数
 */
public class MDRequest {
    public String url;
    public String method = "get";
    public String tag;
    public boolean cache;
    /** 秒 */
    public int timeout;
    public boolean report;
    public boolean returnAll;
    /** values / body / files */
    public JsonObject data;
    public JsonObject headers;
}
