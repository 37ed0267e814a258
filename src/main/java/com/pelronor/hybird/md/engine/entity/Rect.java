/*
 * Serializable so WindowParam can write it into a Parcel; all values are plain ints.
 */
package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * frame 的位置和大小（dp）；宽高为 0 时铺满
 */
public class Rect implements Serializable {
    public int x;
    public int y;
    public int w;
    public int h;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
}
