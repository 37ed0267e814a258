package com.pelronor.hybird.md.engine.entity;

/**
 * md.getMedia 的参数
 */
public class MDMedia {
    /** pic / video */
    public String mediaType = "pic";
    /** album / camera */
    public String sourceType = "album";
    /** url / base64 */
    public String destinationType = "url";
    /** png / jpg */
    public String encodingType = "png";
    /**
     * Defaults to 50; targetWidth and targetHeight stay 0 when not given.
     */
    public int quality = 50;
    public int targetWidth;
    public int targetHeight;
    public boolean saveToPhotoAlbum;
}
