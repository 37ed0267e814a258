/*
 * Holds only the style name of the indicator shown while a page loads.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * 页面加载时显示的进度样式
 */
public class MDProgress {
    public String type;
}
