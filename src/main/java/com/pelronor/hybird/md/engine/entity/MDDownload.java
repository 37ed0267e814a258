/*
 * Source url and target file path of a download asked for by a page.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * md.download 的参数
 */
public class MDDownload {
    public String url;
    public String savePath;
    public boolean report;
}
