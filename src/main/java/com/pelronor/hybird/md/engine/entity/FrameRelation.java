package com.pelronor.hybird.md.engine.entity;

import java.io.Serializable;

/**
 * frame 相对另一个 frame 的位置：type 为 "above" 或 "below"
 */
public class FrameRelation implements Serializable {
    /**
     * Serializable so it can travel inside WindowParam's parcel.
     */
    public String name;
    public String type;
}
